package com.company.product.api.plugin.plugins.vmware.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmwareTransporterHostInfo {
	private String vmMorId;
}
