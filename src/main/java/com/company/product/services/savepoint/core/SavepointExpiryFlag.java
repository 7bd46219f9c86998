package com.company.product.services.savepoint.core;

import com.company.product.services.savepoint.core.model.Savepoint;

import org.joda.time.DateTime;

/**
 * Whether a savepoint counts as expired at a given time.
 */
public final class SavepointExpiryFlag {

    private SavepointExpiryFlag() {
    }

    /**
     * A savepoint kept forever never expires; one without an expiration date has not expired.
     */
    public static boolean of(Savepoint savepoint, DateTime reference) {
        return savepoint.isExpiredSp(reference.getMillis());
    }
}
