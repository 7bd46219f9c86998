package com.company.product.api.plugin.features.itemrestore.call;

public abstract class Result {
}
