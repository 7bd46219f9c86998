package com.company.product.api.plugin.features.nas.model;

public interface NasFlrSession {
}
