package com.company.product.api.hypervisors.vmware.globalsearch.dto.item.vm;

import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmInfoDto {
	private Collection<String> datastores;
	private Collection<String> networks;
	private String host;
	private Long size;
	private Long allocatedSize;
}
