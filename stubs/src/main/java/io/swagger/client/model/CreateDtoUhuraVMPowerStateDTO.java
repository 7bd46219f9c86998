// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A power transition request for a vm.
 */
@Getter
@Setter
@ToString
public class CreateDtoUhuraVMPowerStateDTO {
    public enum TransitionEnum {
        @SerializedName("ON")
        ON,
        @SerializedName("OFF")
        OFF,
        @SerializedName("POWERCYCLE")
        POWERCYCLE,
        @SerializedName("RESET")
        RESET,
        @SerializedName("PAUSE")
        PAUSE,
        @SerializedName("SUSPEND")
        SUSPEND,
        @SerializedName("RESUME")
        RESUME,
        @SerializedName("ACPI_SHUTDOWN")
        ACPI_SHUTDOWN,
        @SerializedName("ACPI_REBOOT")
        ACPI_REBOOT
    }

    private String uuid;
    private String hostUuid;
    private TransitionEnum transition;
}
