package com.company.product.api.plugin.features.itemrestore.call;

/**
 * The answer of an item recovery session to a {@link Request}.
 */
public abstract class Result {
}
