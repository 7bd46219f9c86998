package com.company.product.services.location.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A location to create (no valid id) or to update.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveLocationRequest {
    private Long id;
    private String name;
    private String type;
    private String address;
    private double latitude;
    private double longitude;
}
