// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A list of snapshots.
 */
@Getter
@Setter
@ToString
public class GetBaseEntityCollectionltgetDtoUhuraSnapshotInfoDTOgt {
    private List<GetDtoUhuraSnapshotInfoDTO> entities;
}
