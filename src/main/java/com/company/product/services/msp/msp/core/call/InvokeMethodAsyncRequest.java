package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A call of a remote tenant's management method whose answer (of type R) the caller takes from the
 * returned future, if at all: the action (the management interface's simple name), the method's
 * name, its parameters and the tenant (null for the current one).
 */
@Getter
@Setter
@Accessors(chain = true)
public class InvokeMethodAsyncRequest<R> {

    private String action;
    private String methodName;
    private String tenantUuid;
    private Object[] parameters;
}
