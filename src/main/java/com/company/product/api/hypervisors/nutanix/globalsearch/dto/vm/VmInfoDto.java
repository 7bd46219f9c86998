package com.company.product.api.hypervisors.nutanix.globalsearch.dto.vm;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected Nutanix VM as a global search result shows it: its storage containers, networks and
 * cluster, and its size in KB.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmInfoDto {
	private Collection<String> storages;
	private Collection<String> networks;
	private String cluster;
	private Long size;
}
