// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

/**
 * A cluster; this product reads none of its properties, only whether it can be read.
 */
public class GetDtoApplianceConfigurationClusterDTO {
}
