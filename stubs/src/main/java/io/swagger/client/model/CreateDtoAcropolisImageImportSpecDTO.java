// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where the cluster fetches a new image from, and the container it is stored in.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateDtoAcropolisImageImportSpecDTO {
    private String storageContainerUuid;
    private String url;
    private String checksumType;
    private String checksum;
}
