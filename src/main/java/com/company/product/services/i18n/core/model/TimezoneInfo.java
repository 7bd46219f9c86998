package com.company.product.services.i18n.core.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A time zone as listed to the user: its id in the lists, zone name, display name, raw offset in hours, and the hemisphere its daylight saving
 * time belongs to.
 */
@Getter
@Setter
public class TimezoneInfo {

	private Integer id;
	private String value;
	private String name;
	private double rawOffset;
	private boolean checkHemisphere;
	private String hemisphere;
}
