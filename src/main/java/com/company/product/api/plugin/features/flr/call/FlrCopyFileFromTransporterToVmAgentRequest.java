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
	private String rec;
	private OVERWRITE_BEHAVIOUR oVERWRITE_BEHAVIOUR;

	public FlrCopyFileFromTransporterToVmAgentRequest(TransporterHostInfo sourceTransporter, TransporterHostInfo targetVmAgent, List<String> systemFilePathsBatch, List<Integer> systemFilePathTypesBatch, String rec, OVERWRITE_BEHAVIOUR oVERWRITE_BEHAVIOUR) {
		this.sourceTransporter = sourceTransporter;
		this.targetVmAgent = targetVmAgent;
		this.systemFilePathsBatch = systemFilePathsBatch;
		this.systemFilePathTypesBatch = systemFilePathTypesBatch;
		this.rec = rec;
		this.oVERWRITE_BEHAVIOUR = oVERWRITE_BEHAVIOUR;
	}
}
