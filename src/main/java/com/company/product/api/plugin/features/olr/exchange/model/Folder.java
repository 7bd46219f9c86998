package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder.TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Folder implements NamedRestorableItem {
	private Object type;
	private String wellKnownName;
	private String name;
	private Object flags;
	private String identifier;
	private String uuid;
	private String value;
	private String value1;
	private TYPE tYPE;

	public Folder(String value, String value1, TYPE tYPE) {
		this.value = value;
		this.value1 = value1;
		this.tYPE = tYPE;
	}

	public enum TYPE {
		MAILBOX
	}
}
