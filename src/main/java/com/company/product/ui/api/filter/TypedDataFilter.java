package com.company.product.ui.api.filter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A list filter that also names the kind of items listed (for example files or folders in a
 * recovery point search).
 */
@Getter
@Setter
@Accessors(chain = true)
public class TypedDataFilter extends DataFilter {

    private String type;
}
