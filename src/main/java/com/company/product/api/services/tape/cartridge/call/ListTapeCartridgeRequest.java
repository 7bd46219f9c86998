package com.company.product.api.services.tape.cartridge.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to list tape cartridge.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListTapeCartridgeRequest {

    private DataFilter filter;
}
