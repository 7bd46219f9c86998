package com.company.product.api.plugin.plugins.vcloud.common;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VcloudHypervisorHostInfo {
	private String host;
}
