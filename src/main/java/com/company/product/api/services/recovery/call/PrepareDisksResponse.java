package com.company.product.api.services.recovery.call;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to prepare disks.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PrepareDisksResponse {

    private RestorableItem[] objects;
}
