package com.company.product.api.hypervisors.vmware.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaVmwareInfoDto extends ReplicaInfoDto {
	private String name;
	private String host;
	private Collection<String> datastores;
	private Collection<String> networks;
	private Long size;
	private Long allocatedSize;
	private int savePointCount;
	private DateTime lastCreatedSavePoint;
	private int jobCount;
	private boolean poweredOn;
	private Boolean isRealtimeReplicationReplica;
	private Long journalSize;
	private Integer rpo;
}
