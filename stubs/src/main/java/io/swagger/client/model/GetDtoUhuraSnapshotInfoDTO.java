// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A snapshot of a vm; the creation time is in microseconds since the epoch.
 */
@Getter
@Setter
@ToString
public class GetDtoUhuraSnapshotInfoDTO {
    private String uuid;
    private String snapshotName;
    private String vmUuid;
    private Long createdTime;
}
