package com.company.product.services.util.ephemeral;

/**
 * Told about an expired ephemeral entry: whether to keep it for another ttl, and that it was
 * removed.
 */
public interface EphemeralCallback {

    boolean shouldProlong(Object object);

    void onAfterRemove(Object object);
}
