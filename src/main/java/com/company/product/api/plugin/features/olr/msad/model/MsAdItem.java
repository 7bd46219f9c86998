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
	 * The kind of directory object; the order is that of the item type codes shown to users
	 * (FlrConstants.TYPE_MS_AD_DOMAIN to TYPE_MS_AD_EX_OBJECT).
	 */
	public enum TYPE {
		DOMAIN, ORGANIZATIONAL_UNIT, GROUP, USER, COMPUTER, CONTACT, SHARED_FOLDER, PRINTER, SITE_CONTAINER, SITE,
		SUBNET_CONTAINER, SUBNET, SITE_LINK, EX_CONTAINER, EX_OBJECT
	}

	private TYPE type;
	private String identifier;
	private String typeText;
	private String description;
	private String name;
}
