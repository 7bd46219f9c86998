package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Outcome of a command run on a transporter or an agent: its result and exit code, and how the
 * run went when it did not complete (the connection was lost, the wait timed out, or it was
 * stopped).
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ExecuteCommandResponse {

	public enum RESULT {
		SUCCESS, FAILED, STOPPED
	}

	/**
	 * Whether the command reached the machine that was to run it.
	 */
	public enum DELIVERY {
		DELIVERED, NOT_DELIVERED
	}

	private RESULT result;
	private Integer exitCode;
	private DELIVERY delivery = DELIVERY.DELIVERED;
	private boolean connectionLost;
	private boolean waitTimedOut;
	/** True when the command reported its result before the run ended. */
	private boolean resultReported;

	public static ExecuteCommandResponse success(int exitCode) {
		return new ExecuteCommandResponse().setResult(RESULT.SUCCESS).setExitCode(exitCode).setResultReported(true);
	}

	public static ExecuteCommandResponse failed(int exitCode) {
		return new ExecuteCommandResponse().setResult(RESULT.FAILED).setExitCode(exitCode).setResultReported(true);
	}

	public boolean isOk() {
		return result == RESULT.SUCCESS;
	}

	public boolean isFailed() {
		return result == RESULT.FAILED;
	}

	public boolean isStopped() {
		return result == RESULT.STOPPED;
	}
}
