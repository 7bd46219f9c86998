package com.company.product.api.plugin.features.flr;

public interface FlrSession {
}
