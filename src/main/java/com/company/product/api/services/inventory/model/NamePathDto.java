package com.company.product.api.services.inventory.model;

import lombok.Getter;

/**
 * The paths of one inventory item, as names or vids.
 */
@Getter
public class NamePathDto {

    private final String vid;
    private final String[] paths;

    public NamePathDto(final String vid) {
        this(vid, new String[0]);
    }

    public NamePathDto(final String vid, final String[] paths) {
        this.vid = vid;
        this.paths = paths;
    }
}
