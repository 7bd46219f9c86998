package com.company.product.api.hypervisors.vme.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateVmeDiscoveryItemRequestDto {
	private String name;
	private String host;
	private String username;
	private String password;
	private Integer port;
	private String proxyTransporterVid;
}
