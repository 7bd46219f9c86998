package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PingResponse {
	private boolean successful;
	private String version;
	private Constants.ERROR error;
}
