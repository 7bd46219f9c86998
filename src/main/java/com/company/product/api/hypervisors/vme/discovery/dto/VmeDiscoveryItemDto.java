package com.company.product.api.hypervisors.vme.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeDiscoveryItemDto {
	private String host;
	private String username;
	private Object port;
	private String proxyTransporterVid;
	private int cloudCount;
	private Long clusterCount;
	private int vmCount;
	private Long alertErrorCode;
	private int hostCount;
	private String alertTitle;
}
