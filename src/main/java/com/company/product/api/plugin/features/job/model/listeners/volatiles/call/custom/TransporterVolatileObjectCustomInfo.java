package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransporterVolatileObjectCustomInfo {
	private TransporterHostInfo transporterHostInfo;
	private ReportCreationRequest request;
}
