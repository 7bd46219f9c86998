package com.company.product.api.plugin.features.indexing.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file or folder found on an indexed volume: its path on the volume, without the drive, its size
 * in bytes and its times in epoch milliseconds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingObject {
	private String path;
	private boolean directory;
	private long size;
	private long created;
	private long modified;
}
