package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AvailabilityInfo {
	private Float fitness;
	private String address;
	private boolean available;
}
