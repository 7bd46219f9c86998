package com.company.product.api.plugin.features.transporter.call;

import java.io.InputStream;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.ToString;

/**
 * Uploads the content of a stream to a file on the machine of a transporter or of an agent.
 */
@Getter
@ToString(exclude = {"inputStream", "stopCheckCallback"})
public class UploadFileRequest {

	/**
	 * What receives the file.
	 */
	public enum TARGET {
		TRANSPORTER
	}

	private final TransporterHostInfo hostInfo;
	private final String path;
	private final InputStream inputStream;
	private final StopCheckCallback stopCheckCallback;
	private final TARGET target;

	public UploadFileRequest(TransporterHostInfo hostInfo, String path, InputStream inputStream, StopCheckCallback stopCheckCallback) {
		this(hostInfo, path, inputStream, stopCheckCallback, TARGET.TRANSPORTER);
	}

	public UploadFileRequest(TransporterHostInfo hostInfo, String path, InputStream inputStream, StopCheckCallback stopCheckCallback,
			TARGET target) {
		this.hostInfo = hostInfo;
		this.path = path;
		this.inputStream = inputStream;
		this.stopCheckCallback = stopCheckCallback;
		this.target = target;
	}

	public boolean isStopped() {
		return stopCheckCallback != null && stopCheckCallback.isStopped();
	}
}
