package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DefaultItemInfo extends ApplicationItemExtendedInfo {
	private Object type;
	private EmailAttachment[] attachments;
	private String body;
	private String bodyAlternative;
	private String notes;
}
