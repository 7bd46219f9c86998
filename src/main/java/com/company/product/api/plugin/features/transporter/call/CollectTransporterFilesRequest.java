package com.company.product.api.plugin.features.transporter.call;

import java.io.OutputStream;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.ToString;

/**
 * Collects files of a transporter (its logs or its repository metadata) into a stream.
 */
@Getter
@ToString(exclude = {"stream", "stopCheckCallback"})
public class CollectTransporterFilesRequest {
	private final TransporterHostInfo transporterHost;
	private final OutputStream stream;
	private final StopCheckCallback stopCheckCallback;

	public CollectTransporterFilesRequest(TransporterHostInfo transporterHost, OutputStream stream, StopCheckCallback stopCheckCallback) {
		this.transporterHost = transporterHost;
		this.stream = stream;
		this.stopCheckCallback = stopCheckCallback;
	}

	public boolean isStopped() {
		return stopCheckCallback != null && stopCheckCallback.isStopped();
	}
}
