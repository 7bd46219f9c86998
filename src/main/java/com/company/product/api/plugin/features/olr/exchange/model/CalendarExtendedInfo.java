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
	private List<RecipientInfo> recipients;
	private Object type;
	private EmailAttachment[] attachments;
	private String body;
	private String bodyAlternative;
	private Calendar calendar;
	private String remindMe;
	private List<String> categories;
	private String attendees;
	private String location;
	private Long end;
	private Long start;
}
