// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A new image: its name, annotation and type, and where it is imported from (none when the image
 * is uploaded afterwards).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateDtoAcropolisImageSpecDTO {
    private String name;
    private String annotation;
    private String imageType;
    private CreateDtoAcropolisImageImportSpecDTO imageImportSpec;
}
