package com.company.product.api.plugin.plugins.vmware.transporter.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmwareTransporterHostInfo {
	private String vmMorId;
}
