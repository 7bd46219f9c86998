package com.company.product.api.plugin.features.transporter.call;

import java.io.OutputStream;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Runs a command on the machine of a transporter or of an agent, as the given user, writing its
 * output to the stream. The run ends when the command exits, the timeout (seconds) elapses or the
 * caller stops it.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = {"password", "stream", "stopCheckCallback"})
public class ExecuteCommandRequest {

	/**
	 * What runs the command: the transporter or an agent.
	 */
	public enum TARGET {
		TRANSPORTER, AGENT
	}

	private final TransporterHostInfo hostInfo;
	private final String username;
	private final String password;
	private final String command;
	private final String[] scriptArguments;
	private final OutputStream stream;
	private final StopCheckCallback stopCheckCallback;
	private final TARGET target;
	/** Seconds to wait for the command; null for the transporter's default. */
	private Integer executeTimeout;

	/**
	 * A command run by the transporter.
	 */
	public ExecuteCommandRequest(TransporterHostInfo hostInfo, String username, String password, String command,
			String[] scriptArguments, OutputStream stream, StopCheckCallback stopCheckCallback) {
		this(hostInfo, username, password, command, scriptArguments, stream, stopCheckCallback, TARGET.TRANSPORTER);
	}

	public ExecuteCommandRequest(TransporterHostInfo hostInfo, String username, String password, String command,
			String[] scriptArguments, OutputStream stream, StopCheckCallback stopCheckCallback, TARGET target) {
		this.hostInfo = hostInfo;
		this.username = username;
		this.password = password;
		this.command = command;
		this.scriptArguments = scriptArguments;
		this.stream = stream;
		this.stopCheckCallback = stopCheckCallback;
		this.target = target;
	}

	public boolean isStopped() {
		return stopCheckCallback != null && stopCheckCallback.isStopped();
	}
}
