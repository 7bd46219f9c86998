package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;

/**
 * The outcome of a test connection: the version of the product whose data the database holds, or why it failed.
 */
@Getter
public class TestConnectionResponse {
    private final boolean ok;
    private final String reason;
    private final String productVersion;

    private TestConnectionResponse(boolean ok, String reason, String productVersion) {
        this.ok = ok;
        this.reason = reason;
        this.productVersion = productVersion;
    }

    public static TestConnectionResponse succeed(String productVersion) {
        return new TestConnectionResponse(true, null, productVersion);
    }

    public static TestConnectionResponse fail(String reason) {
        return new TestConnectionResponse(false, reason, null);
    }
}
