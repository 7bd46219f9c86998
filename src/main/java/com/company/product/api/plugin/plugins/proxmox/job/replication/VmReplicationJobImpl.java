package com.company.product.api.plugin.plugins.proxmox.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements Job, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String uuid;
	private String initialAnnotation;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo sourceRelayTransporter;
	private TransporterHostInfo targetRelayTransporter;
	private ProxmoxHypervisorHostInfo sourceHostInfo;
	private TargetHostInfo targetHostInfo;
	private TargetHostInfo replicaHostInfo;
	private int disksToProcess;
	private JobObjectInfo sourceVm;
	private String targetVmName;
	private VmReplicationMappingInfo vmMappingInfo;
	private String lastSavepointUuid;
	private boolean useAppAwareProcessing;
	private boolean ignoreAppAwareProcessingFailure;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private boolean skipSwap;
	private boolean skipUnusedBlocks;
	private boolean checkSkipUnusedBlocks;
	private boolean profilingEnabled;
	private Integer blockSize;
	private JobConstants.TRANSPORT_MODE transporterMode;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
	private boolean resetCbt;
	private String formattedJobStartDate;
	private Long bandwidthLimit;
	private String timestampFormat;
	private JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;
	private boolean failback;
	private byte[] customState;
}
