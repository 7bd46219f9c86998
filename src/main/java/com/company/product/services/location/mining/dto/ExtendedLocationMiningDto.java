/*
 * Holds one row of the location mining query: the repository, the location's name, address and
 * coordinates, and the savepoint. Lombok generates the accessors, and the setters return this so
 * calls can be chained.
 */
package com.company.product.services.location.mining.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExtendedLocationMiningDto {

    private Long backupRepositoryId;
    private Long locationId;
    private String locationName;
    private String locationAddress;
    private Double latitude;
    private Double longitude;
    private Long savepointId;

}
