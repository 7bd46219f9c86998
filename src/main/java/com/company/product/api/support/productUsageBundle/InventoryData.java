package com.company.product.api.support.productUsageBundle;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InventoryData {
	private int noOfVmeHost;
	private List<VmeHost> vmeHost;
}
