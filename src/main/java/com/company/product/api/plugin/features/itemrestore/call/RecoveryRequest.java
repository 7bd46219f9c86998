package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RecoveryRequest {
	private StopCheckCallback stopCallback;
}
