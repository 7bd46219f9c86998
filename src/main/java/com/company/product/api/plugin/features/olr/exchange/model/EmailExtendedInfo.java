package com.company.product.api.plugin.features.olr.exchange.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EmailExtendedInfo {
	private List<RecipientInfo> recipients;
	private Object type;
	private EmailAttachment[] attachments;
	private String body;
	private String bodyAlternative;
	private Object bcc;
	private Object cc;
	private String name;
}
