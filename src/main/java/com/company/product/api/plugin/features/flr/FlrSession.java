package com.company.product.api.plugin.features.flr;

import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

public interface FlrSession {
	AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation();

}
