package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder of an Exchange backup: a database, a mailbox or a mail folder.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class Folder implements NamedRestorableItem {

	public enum TYPE {
		DATABASE, MAILBOX, USER_MAILBOX, OTHER_MAILBOX, FOLDER
	}

	private final String identifier;
	private final String name;
	private final TYPE type;
	private String uuid;
	/** The folder's well-known name (such as "inbox"), null for a folder the user made. */
	private String wellKnownName;
	/** Exchange flags of the folder, as a bit set. */
	private long flags;

	public Folder(String identifier, String name, TYPE type) {
		this.identifier = identifier;
		this.name = name;
		this.type = type;
	}
}
