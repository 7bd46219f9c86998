package com.company.product.api.plugin.features.olr;

public class OlrSession {
}
