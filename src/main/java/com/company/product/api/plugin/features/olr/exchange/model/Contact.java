package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Contact {
	private String name;
	private String identifier;
	private String parentFolderPath;
	private boolean disabledSelection;
	private Object cellPhone;
	private Object businessPhone;
	private String emailAddress;
}
