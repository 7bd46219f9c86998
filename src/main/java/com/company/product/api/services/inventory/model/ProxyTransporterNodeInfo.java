package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The transporter that reaches an item through a proxy, as shown on the item's node.
 */
@Getter
@AllArgsConstructor
public class ProxyTransporterNodeInfo {

    private final String vid;
    private final ApiConstants.TYPE type;
    private final String subType;
    private final String hvType;
    private final boolean disabled;
    private final String name;
    private final boolean accessible;
}
