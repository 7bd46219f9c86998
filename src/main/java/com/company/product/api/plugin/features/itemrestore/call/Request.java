package com.company.product.api.plugin.features.itemrestore.call;

/**
 * A call on an item recovery session: opening it, listing, searching or downloading its items.
 */
public abstract class Request extends RecoveryRequest {
}
