package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExecuteCommandResponse {
	private boolean failed;
	private boolean ok;
	private Integer exitCode;
	private boolean connectionLost;
	private boolean waitTimedOut;
	private Object delivery;
	private boolean stopped;
	private boolean resultReported;
	private Result result;

	public enum RESULT {
		SUCCESS
	}

	public enum DELIVERY {
		NOT_DELIVERED
	}
}
