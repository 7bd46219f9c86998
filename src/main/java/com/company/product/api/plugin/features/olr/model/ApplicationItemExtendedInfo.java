package com.company.product.api.plugin.features.olr.model;

public abstract class ApplicationItemExtendedInfo {
}
