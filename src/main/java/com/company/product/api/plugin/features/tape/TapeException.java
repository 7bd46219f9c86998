package com.company.product.api.plugin.features.tape;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeException extends Exception {
	private REASON reason;

	public TapeException(String message) {
		super(message);
	}

	public TapeException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
