package com.company.product.api.plugin.plugins.vme.common;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeManagerInfo {
	private String host;
	private Integer port;
	private String username;
	private String password;
}
