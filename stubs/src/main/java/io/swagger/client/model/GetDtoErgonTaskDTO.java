// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import java.util.List;
import com.google.gson.annotations.SerializedName;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A task.
 */
@Getter
@Setter
@ToString
public class GetDtoErgonTaskDTO {
    public enum ProgressStatusEnum {
        @SerializedName("None")
        NONE,
        @SerializedName("Queued")
        QUEUED,
        @SerializedName("Running")
        RUNNING,
        @SerializedName("Succeeded")
        SUCCEEDED,
        @SerializedName("Failed")
        FAILED,
        @SerializedName("Aborted")
        ABORTED,
        @SerializedName("Suspended")
        SUSPENDED
    }

    private String uuid;
    private ProgressStatusEnum progressStatus;
    private Integer percentageComplete;
    private List<GetDtoErgonEntityIdDTO> entityList;
    private GetDtoErgonMetaResponseDTO metaResponse;
}
