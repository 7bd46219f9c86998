package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Drive implements NamedRestorableItem {
	private String identifier;
	private String name;
}
