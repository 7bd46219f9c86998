package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AvailabilityInfo {
	private Float fitness;
	private String address;
	private boolean available;
}
