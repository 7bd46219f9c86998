package com.company.product.api.plugin.plugins.physical.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTransporterHostInfo {
	private String routerIp;
}
