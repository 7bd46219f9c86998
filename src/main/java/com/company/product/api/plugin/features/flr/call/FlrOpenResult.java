package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FlrOpenResult {
	private FlrDisk[] disks;
	private Object databases;
}
