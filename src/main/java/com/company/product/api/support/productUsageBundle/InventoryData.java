package com.company.product.api.support.productUsageBundle;

import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InventoryData {
	private int noOfVmeHost;
	private VmeHost vmeHost;
}
