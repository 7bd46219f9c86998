package com.company.product.api.plugin.features.olr.exchange.model;

public class ExchangeItem {
}
