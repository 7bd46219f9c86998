package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Contact extends ExchangeItem {
	private String identifier;
	private String parentFolderPath;
	private boolean disabledSelection;
	private String cellPhone;
	private String businessPhone;
	private String emailAddress;
}
