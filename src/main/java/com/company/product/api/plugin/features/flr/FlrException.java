package com.company.product.api.plugin.features.flr;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrException extends Exception {
	private String reason;
	private Throwable rootCause;

	private static final long serialVersionUID = 1L;

	public static class FlrFailureReason {
	}
}
