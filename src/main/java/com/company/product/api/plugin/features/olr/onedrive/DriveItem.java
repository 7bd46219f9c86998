package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class DriveItem implements NamedRestorableItem {
	private String name;
	private String identifier;
	private DateTime modified;
	private String path;
	private Long size;
	private DriveItem.TYPE type;

	public enum TYPE {
		FILE
	}
}
