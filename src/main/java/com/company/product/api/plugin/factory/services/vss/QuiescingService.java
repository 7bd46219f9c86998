package com.company.product.api.plugin.factory.services.vss;

public interface QuiescingService {
}
