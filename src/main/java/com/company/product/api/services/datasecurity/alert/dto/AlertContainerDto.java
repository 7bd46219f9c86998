package com.company.product.api.services.datasecurity.alert.dto;

public class AlertContainerDto {
}
