// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of a Prism call that starts a task: the task id.
 */
@Getter
@Setter
@ToString
public class CreateDtoAcropolisReturnValueDTOTaskIdDTO {
    private String taskUuid;
}
