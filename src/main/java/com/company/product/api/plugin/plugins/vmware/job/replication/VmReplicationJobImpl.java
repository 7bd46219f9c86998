package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A replication of a VMware VM to a replica VM on another (or the same) host: the source VM and
 * its host, the replica and its host, the transporters that move the data and where each disk and
 * NIC of the replica goes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements VmReplicationJob, StatefulJob {
	private String name;
	private String uuid;
	private String initialAnnotation;
	private DateTime jobStartDate;
	private String formattedJobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private VmwareHypervisorHostInfo sourceHostInfo;
	private TargetHostInfo targetHostInfo;
	private int disksToProcess;
	private byte[] customState;
	private JobObjectInfo sourceVm;
	private JobObjectInfo targetVm;
	private String targetVmName;
	private VmReplicationMappingInfo vmMappingInfo;
	private Map<String, String> vdiskMapping;
	private Map<String, String> vnicMapping;
	private String lastSavepointUuid;
	private boolean useAppAwareProcessing;
	private boolean ignoreAppAwareProcessingFailure;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private boolean skipSwap;
	private boolean skipUnusedBlocks;
	private boolean convertToThinDisk;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
	private boolean resetCbt;
	private boolean profilingEnabled;
	private Long bandwidthLimit;
	private boolean networkTestMode;
}
