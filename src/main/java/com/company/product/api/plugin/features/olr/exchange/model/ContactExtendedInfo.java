package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ContactExtendedInfo extends ApplicationItemExtendedInfo {
	private String name;
	private List<ContactProperty> phones;
	private List<ContactProperty> webSites;
	private List<ContactProperty> addresses;
	private String significantOther;
	private String yomiCompany;
	private String yomiName;
	private String nickname;
	private String other;
	private String birthday;
	private String anniversary;
	private String firstName;
	private String lastName;
	private String middleName;
	private String suffix;
	private String title;
	private String manager;
	private String assistant;
	private String description;
	private String photo;
	private String notes;
	private String businessAddress;
	private String homePhone;
	private String im;
	private String website;
	private String company;
	private String position;
}
