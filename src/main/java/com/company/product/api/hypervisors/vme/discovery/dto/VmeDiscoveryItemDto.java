package com.company.product.api.hypervisors.vme.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeDiscoveryItemDto extends DiscoveryItemDto {
	private String host;
	private String username;
	private Integer port;
	private String proxyTransporterVid;
	private int cloudCount;
	private int clusterCount;
	private int vmCount;
	private Long alertErrorCode;
	private int hostCount;
	private String alertTitle;
	private String subType;
	private String alertDescription;
	private String targetVid;
	private int vmTemplateCount;
}
