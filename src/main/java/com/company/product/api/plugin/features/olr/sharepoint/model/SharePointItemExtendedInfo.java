package com.company.product.api.plugin.features.olr.sharepoint.model;

import java.util.Map;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SharePointItemExtendedInfo extends ApplicationItemExtendedInfo {
	private boolean attachments;
	private com.company.product.api.plugin.features.olr.sharepoint.SharePointItem.TYPE type;
	private Map<String, String> fields;
	private Long size;
	private String path;
	private String name;
	private String id;
}
