package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MsAdItem implements NamedRestorableItem {

	/**
	 * The kind of directory object; the order is that of the item type codes shown to users.
	 */
	public enum TYPE {
		CONTAINER, ORGANIZATIONAL_UNIT, USER, GROUP, COMPUTER, CONTACT, OTHER
	}

	private TYPE type;
	private String identifier;
	private String typeText;
	private String description;
	private String name;
}
