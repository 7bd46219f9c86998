package com.company.product.api.plugin.features.tape;

public interface TapeService {
}
