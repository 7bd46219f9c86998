package com.company.product.api.plugin.features.olr.msad.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ItemExtendedInfo {
	private List<Property> properties;
}
