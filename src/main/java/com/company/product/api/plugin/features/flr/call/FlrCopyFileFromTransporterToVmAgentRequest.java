package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants.OVERWRITE_BEHAVIOUR;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrCopyFileFromTransporterToVmAgentRequest {
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetVmAgent;
	private List<String> systemFilePathsBatch;
	private List<Integer> systemFilePathTypesBatch;
	private String recoveryPath;
	private OVERWRITE_BEHAVIOUR overwriteBehaviour;

	public FlrCopyFileFromTransporterToVmAgentRequest(TransporterHostInfo sourceTransporter, TransporterHostInfo targetVmAgent, List<String> systemFilePathsBatch, List<Integer> systemFilePathTypesBatch, String recoveryPath, OVERWRITE_BEHAVIOUR overwriteBehaviour) {
		this.sourceTransporter = sourceTransporter;
		this.targetVmAgent = targetVmAgent;
		this.systemFilePathsBatch = systemFilePathsBatch;
		this.systemFilePathTypesBatch = systemFilePathTypesBatch;
		this.recoveryPath = recoveryPath;
		this.overwriteBehaviour = overwriteBehaviour;
	}
}
