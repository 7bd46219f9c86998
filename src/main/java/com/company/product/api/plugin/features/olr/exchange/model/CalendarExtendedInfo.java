package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CalendarExtendedInfo extends ApplicationItemExtendedInfo {

	public enum TYPE {
		PLAIN, TEXT, RTF, HTML
	}

	private List<RecipientInfo> recipients;
	private TYPE type;
	private EmailAttachment[] attachments;
	private byte[] body;
	private byte[] bodyAlternative;
	private String calendar;
	private String remindMe;
	private List<String> categories;
	private String attendees;
	private String location;
	private Long end;
	private Long start;
}
