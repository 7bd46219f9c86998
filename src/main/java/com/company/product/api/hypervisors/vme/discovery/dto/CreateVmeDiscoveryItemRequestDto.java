package com.company.product.api.hypervisors.vme.discovery.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateVmeDiscoveryItemRequestDto {
	private String name;
	private String host;
	private String username;
	private String password;
	private Object port;
	private String proxyTransporterVid;
}
