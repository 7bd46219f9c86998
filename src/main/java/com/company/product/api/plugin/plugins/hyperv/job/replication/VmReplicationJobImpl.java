package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.Credential;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements VmReplicationJob, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo sourceRelayTransporter;
	private TransporterHostInfo targetRelayTransporter;
	private TargetHostInfo targetHostInfo;
	private TargetHostInfo replicaHostInfo;
	private int disksToProcess;
	private byte[] customState;
	private JobObjectInfo sourceVm;
	private HypervHypervisorHostInfo sourceHostInfo;
	private String initialAnnotation;
	private String targetVmName;
	/**
	 * Whether the source VM is a clustered role, which the plugin reaches through its owner node.
	 */
	private boolean sourceVmClustered;
	private VmReplicationMappingInfo vmMappingInfo;
	private String lastSavepointUuid;
	private boolean useAppAwareProcessing;
	private boolean enableAppAwareAgentMode;
	private boolean ignoreAppAwareProcessingFailure;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private boolean skipSwap;
	private boolean skipUnusedBlocks;
	private boolean checkSkipUnusedBlocks;
	private boolean profilingEnabled;
	private Integer blockSize;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
	private boolean resetCbt;
	private String formattedJobStartDate;
	private Credential credential;
	private Long bandwidthLimit;
	private String timestampFormat;

	/**
	 * The source VM and whether it is a clustered role.
	 */
	public VmReplicationJobImpl setSourceVm(JobObjectInfo sourceVm, boolean sourceVmClustered) {
		this.sourceVm = sourceVm;
		this.sourceVmClustered = sourceVmClustered;
		return this;
	}

	/**
	 * The disk mapping that the VM mapping info of the job carries.
	 */
	@Override
	public java.util.Map<String, String> getVdiskMapping() {
		return vmMappingInfo == null ? null : vmMappingInfo.getVdiskMapping();
	}
}
