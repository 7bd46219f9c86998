// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An image of the image service.
 */
@Getter
@Setter
@ToString
public class GetDtoAcropolisImageInfoDTO {
    private String uuid;
    private String name;
    private String annotation;
    private String vmDiskId;
    private Long vmDiskSize;
    private String storageContainerUuid;
}
