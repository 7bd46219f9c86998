package com.company.product.api.plugin.features.flr.model;

import org.joda.time.DateTime;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file system object found in a backup: a file or a folder.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class FlrFsObject implements PathableRestorableItem {
	private String identifier;
	private String name;
	private String path;
	/** Size in bytes. */
	private Long size;
	private DateTime modified;
}
