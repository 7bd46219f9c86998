package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse.RESULT;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CollectNasInfoResponse {
	private Result result;
	private Long capacity;
	private RESULT rESULT;

	public CollectNasInfoResponse(RESULT rESULT) {
		this.rESULT = rESULT;
	}

	public enum RESULT {
		FOLDER_NOT_EXIST, OK, PATH_INSUFFICIENT_PERMISSION
	}
}
