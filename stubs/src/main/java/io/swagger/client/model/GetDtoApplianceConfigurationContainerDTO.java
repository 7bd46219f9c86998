// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import java.util.Map;
import com.google.gson.annotations.SerializedName;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A storage container.
 */
@Getter
@Setter
@ToString
public class GetDtoApplianceConfigurationContainerDTO {
    public enum OnDiskDedupEnum {
        @SerializedName("NONE")
        NONE,
        @SerializedName("OFF")
        OFF,
        @SerializedName("POST_PROCESS")
        POST_PROCESS
    }

    private String storageContainerUuid;
    private String clusterUuid;
    private String name;
    private Long maxCapacity;
    private Map<String, String> usageStats;
    private Boolean compressionEnabled;
    private OnDiskDedupEnum onDiskDedup;
    private Boolean isNutanixManaged;
}
