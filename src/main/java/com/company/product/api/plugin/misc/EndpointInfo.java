package com.company.product.api.plugin.misc;

public class EndpointInfo {
}
