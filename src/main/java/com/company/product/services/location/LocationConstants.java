/*
 * Holds one shared constant: the maximum number of locations, 1000.
 */
package com.company.product.services.location;

public class LocationConstants {
    
    public static final Integer MAX_LOCATIONS = 1000;

}
