package com.company.product.services.msp.msp.core.call;

import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A call of a remote tenant's management method that waits for its answer: the action (the
 * management interface's simple name), the method's name, its parameters, the tenant (null for the
 * current one), how long to wait (0 for the default) and how the raw answer of type R becomes the
 * result of type T (null to take it as it is).
 */
@Getter
@Setter
@Accessors(chain = true)
public class InvokeMethodSyncRequest<R, T> {

    private String action;
    private String methodName;
    private String tenantUuid;
    private int maxWaitTime;
    private Function<R, T> converter;
    private Object[] parameters;
}
