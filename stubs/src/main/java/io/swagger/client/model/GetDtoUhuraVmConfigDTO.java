// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import java.util.List;
import com.google.gson.annotations.SerializedName;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vm.
 */
@Getter
@Setter
@ToString
public class GetDtoUhuraVmConfigDTO {
    public enum PowerStateEnum {
        @SerializedName("unknown")
        UNKNOWN,
        @SerializedName("off")
        OFF,
        @SerializedName("powering_on")
        POWERING_ON,
        @SerializedName("on")
        ON,
        @SerializedName("shutting_down")
        SHUTTING_DOWN,
        @SerializedName("powering_off")
        POWERING_OFF,
        @SerializedName("pausing")
        PAUSING,
        @SerializedName("paused")
        PAUSED,
        @SerializedName("suspending")
        SUSPENDING,
        @SerializedName("suspended")
        SUSPENDED,
        @SerializedName("resuming")
        RESUMING,
        @SerializedName("resetting")
        RESETTING,
        @SerializedName("migrating")
        MIGRATING
    }

    private String uuid;
    private String name;
    private String hostUuid;
    private Long memoryMb;
    private Integer numVcpus;
    private Integer numCoresPerVcpu;
    private PowerStateEnum powerState;
    private String guestDriverVersion;
    private List<GetDtoAcropolisVMNicSpecDTO> vmNics;
    private List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfo;
}
