package com.company.product.api.plugin.features.flr.call;

public class FlrSearchRequest {
}
