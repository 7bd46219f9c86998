package com.company.product.api.hypervisors.nutanix.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A Nutanix replica VM as a global search result shows it; the size is in KB.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReplicaNutanixInfoDto extends ReplicaInfoDto {
	private String name;
	private String cluster;
	private Collection<String> storages;
	private Collection<String> networks;
	private Long size;
	private int savePointCount;
	private DateTime lastCreatedSavePoint;
	private int jobCount;
	private boolean poweredOn;
}
