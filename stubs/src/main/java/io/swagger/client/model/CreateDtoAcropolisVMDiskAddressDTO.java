// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Address of a vm disk in a create request.
 */
@Getter
@Setter
@ToString
public class CreateDtoAcropolisVMDiskAddressDTO {
    public enum DeviceBusEnum {
        @SerializedName("scsi")
        SCSI,
        @SerializedName("ide")
        IDE,
        @SerializedName("pci")
        PCI,
        @SerializedName("sata")
        SATA,
        @SerializedName("spapr")
        SPAPR
    }

    private DeviceBusEnum deviceBus;
    private String vmdiskUuid;

    public CreateDtoAcropolisVMDiskAddressDTO deviceBus(DeviceBusEnum deviceBus) {
        this.deviceBus = deviceBus;
        return this;
    }

    public CreateDtoAcropolisVMDiskAddressDTO vmdiskUuid(String vmdiskUuid) {
        this.vmdiskUuid = vmdiskUuid;
        return this;
    }
}
