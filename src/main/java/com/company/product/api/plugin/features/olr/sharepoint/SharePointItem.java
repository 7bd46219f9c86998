package com.company.product.api.plugin.features.olr.sharepoint;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SharePointItem implements NamedRestorableItem {
	private Object type;
	private boolean attachments;
	private String name;
	private String identifier;
	private Long size;
	private Object fields;
}
