package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse.RESULT;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectNasInfoResponse {
	private CollectNasInfoResponse.RESULT result;
	private Long capacity;
	private List<FlrFolder> folders;

	public CollectNasInfoResponse() {
	}

	public CollectNasInfoResponse(RESULT result) {
		this.result = result;
	}

	public enum RESULT {
		FOLDER_NOT_EXIST, OK, PATH_INSUFFICIENT_PERMISSION, TRANSPORTER_UNAVAILABLE, SHARE_UNREACHABLE,
		SHARE_INCORRECT_CREDENTIALS, SHARE_CREDENTIALS_CONFLICT
	}
}
