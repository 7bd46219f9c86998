package com.company.product.services.tape.cartridge.core.call;

import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to set the location and media pool of tape cartridges, and the label of a single one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateTapeCartridgesRequest {

    @Setter(AccessLevel.NONE)
    private List<Long> ids;
    private String label;
    private Long locationId;
    private Long mediaPoolId;

    public UpdateTapeCartridgesRequest setIds(Long... ids) {
        this.ids = Arrays.asList(ids);
        return this;
    }
}
