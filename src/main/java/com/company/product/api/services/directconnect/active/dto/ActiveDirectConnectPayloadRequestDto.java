package com.company.product.api.services.directconnect.active.dto;

public class ActiveDirectConnectPayloadRequestDto {
}
