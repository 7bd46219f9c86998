package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CollectFileLevelInfoResponse {
	private String rawDataResult;
	private Boolean isExist;
}
