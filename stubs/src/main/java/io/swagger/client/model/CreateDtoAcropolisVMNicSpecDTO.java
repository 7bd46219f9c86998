// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vm nic in a create request.
 */
@Getter
@Setter
@ToString
public class CreateDtoAcropolisVMNicSpecDTO {
    public enum AdapterTypeEnum {
        @SerializedName("E1000")
        E1000,
        @SerializedName("E1000E")
        E1000E,
        @SerializedName("PCNET32")
        PCNET32,
        @SerializedName("VMXNET")
        VMXNET,
        @SerializedName("VMXNET2")
        VMXNET2,
        @SerializedName("VMXNET3")
        VMXNET3
    }

    private AdapterTypeEnum adapterType;
    private String networkUuid;
    private Boolean requestIp;

    public CreateDtoAcropolisVMNicSpecDTO adapterType(AdapterTypeEnum adapterType) {
        this.adapterType = adapterType;
        return this;
    }

    public CreateDtoAcropolisVMNicSpecDTO networkUuid(String networkUuid) {
        this.networkUuid = networkUuid;
        return this;
    }

    public CreateDtoAcropolisVMNicSpecDTO requestIp(Boolean requestIp) {
        this.requestIp = requestIp;
        return this;
    }
}
