package com.company.product.api.plugin.plugins.vcloud.common;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VcloudHypervisorHostInfo {
	private String host;
}
