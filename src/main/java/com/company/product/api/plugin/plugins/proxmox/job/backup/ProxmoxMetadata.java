package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class ProxmoxMetadata {
	private DateTime expired;
	private Object protectedPolicy;
	private Object useJobRetention;
	private Long copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private List<RansomwareScanLog> ransomwareScanLogList;
	private String jobName;
	private String jobUuid;
	private boolean vmTemplate;
}
