package com.company.product.api.services.msp.dto;

public class MspConnectRequest {
}
