package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EmailExtendedInfo extends ApplicationItemExtendedInfo {
	private List<RecipientInfo> recipients;
	private Object type;
	private EmailAttachment[] attachments;
	private String body;
	private String bodyAlternative;
	private String bcc;
	private String cc;
	private String name;
}
