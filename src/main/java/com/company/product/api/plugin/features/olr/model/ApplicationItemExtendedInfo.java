package com.company.product.api.plugin.features.olr.model;

public class ApplicationItemExtendedInfo {
}
