package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterVolatileObjectCustomInfo {
	private TransporterHostInfo transporterHostInfo;
	/** The id of the transporter request to run again. */
	private String request;
}
