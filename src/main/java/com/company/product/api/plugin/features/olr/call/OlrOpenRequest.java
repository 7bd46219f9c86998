package com.company.product.api.plugin.features.olr.call;

public class OlrOpenRequest {
}
