package com.company.product.api.plugin.features.olr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BaseItem implements NamedRestorableItem {

	public enum TYPE {
		FOLDER, FILE, ONE_NOTE, TASK, EMAIL, EVENT, CONTACT, OTHER
	}

	private TYPE type;
	private Long flags;
	private String identifier;
	private String name;
}
