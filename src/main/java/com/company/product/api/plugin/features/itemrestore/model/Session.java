package com.company.product.api.plugin.features.itemrestore.model;

public class Session<T, U, V, W, X, Y, Z> {
}
