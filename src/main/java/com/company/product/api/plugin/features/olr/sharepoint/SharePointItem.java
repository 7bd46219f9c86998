package com.company.product.api.plugin.features.olr.sharepoint;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SharePointItem implements NamedRestorableItem {

	public enum TYPE {
		SITE, GROUP_SITE, PERSONAL_SITE, SUBSITE, DOCUMENT_LIBRARY, LIST, LIST_ITEM
	}

	private TYPE type;
	private boolean attachments;
	private String name;
	private String identifier;
	private Long size;
	private Map<String, String> fields;
}
