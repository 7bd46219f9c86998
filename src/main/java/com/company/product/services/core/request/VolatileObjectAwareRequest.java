package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request whose operation, when it fails, may leave a volatile object behind so that the work is retried later.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VolatileObjectAwareRequest extends AsyncSupportedRequest {

	private boolean createVolatileObjectOnFailure;
}
