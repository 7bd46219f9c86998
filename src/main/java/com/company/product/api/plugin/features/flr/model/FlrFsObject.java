package com.company.product.api.plugin.features.flr.model;

public class FlrFsObject {
}
