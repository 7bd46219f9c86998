package com.company.product.api.plugin.features.olr.exchange.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContactExtendedInfo {
	private String name;
	private List<ContactProperty> phones;
	private List<ContactProperty> webSites;
	private List<ContactProperty> addresses;
	private Object significantOther;
	private Object yomiCompany;
	private String yomiName;
	private Object nickname;
	private Object other;
	private Object birthday;
	private Object anniversary;
	private String firstName;
	private String lastName;
	private String middleName;
	private Object suffix;
	private String title;
	private Object manager;
	private Object assistant;
	private String description;
	private Object photo;
	private Object notes;
	private String businessAddress;
	private Object homePhone;
	private Object im;
	private Object website;
	private Object company;
	private Object position;
}
