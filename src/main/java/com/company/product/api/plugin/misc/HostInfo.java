package com.company.product.api.plugin.misc;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HostInfo {
	private String host;
	private Object port;
}
