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
	/**
	 * The period the files are collected for, in seconds since the epoch; null for no bound.
	 */
	private final Long startDateUnixTime;
	private final Long endDateUnixTime;

	public CollectTransporterFilesRequest(TransporterHostInfo transporterHost, OutputStream stream, StopCheckCallback stopCheckCallback) {
		this(transporterHost, stream, stopCheckCallback, null, null);
	}

	public CollectTransporterFilesRequest(TransporterHostInfo transporterHost, OutputStream stream, StopCheckCallback stopCheckCallback,
			Long startDateUnixTime, Long endDateUnixTime) {
		this.transporterHost = transporterHost;
		this.stream = stream;
		this.stopCheckCallback = stopCheckCallback;
		this.startDateUnixTime = startDateUnixTime;
		this.endDateUnixTime = endDateUnixTime;
	}

	public boolean isStopped() {
		return stopCheckCallback != null && stopCheckCallback.isStopped();
	}
}
