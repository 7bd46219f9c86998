package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse.DELIVERY;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExecuteCommandResponse {
	private boolean failed;
	private boolean ok;
	private Integer exitCode;
	private boolean connectionLost;
	private boolean waitTimedOut;
	private DELIVERY delivery;
	private boolean stopped;
	private boolean resultReported;
	private ExecuteCommandResponse.RESULT result;

	public enum RESULT {
		SUCCESS
	}

	public enum DELIVERY {
		NOT_DELIVERED
	}
}
