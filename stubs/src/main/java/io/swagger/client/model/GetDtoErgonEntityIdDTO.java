// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An entity a task acts on.
 */
@Getter
@Setter
@ToString
public class GetDtoErgonEntityIdDTO {
    private String entityId;
}
