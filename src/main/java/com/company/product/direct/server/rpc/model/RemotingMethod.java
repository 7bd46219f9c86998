package com.company.product.direct.server.rpc.model;

import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.lang.reflect.Method;

import lombok.Getter;

/**
 * A method callable through the router: the action it belongs to, the implementing method and the
 * rules of its @RemotingApiMethod.
 */
@Getter
public class RemotingMethod {

    private final String action;
    private final Method method;
    private final RemotingApiMethod rules;

    public RemotingMethod(String action, Method method, RemotingApiMethod rules) {
        this.action = action;
        this.method = method;
        this.rules = rules;
    }

    public String getName() {
        return method.getName();
    }

    /**
     * A file the method returns is deleted once sent.
     */
    public boolean isDeleteFile() {
        return rules.killFile();
    }

    /**
     * The answer is streamed in parts instead of being buffered whole.
     */
    public boolean isUseMultipartResponse() {
        return rules.disableBuffering();
    }
}
