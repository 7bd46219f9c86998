package com.company.product.api.plugin.misc;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HostInfo {
	private String host;
	private Object port;
}
