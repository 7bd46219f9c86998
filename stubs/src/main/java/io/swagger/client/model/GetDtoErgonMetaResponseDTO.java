// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The error of a failed task.
 */
@Getter
@Setter
@ToString
public class GetDtoErgonMetaResponseDTO {
    private String errorCode;
    private String errorDetail;
}
