package com.company.product.api.services.datasecurity.threat.dto;

public class InfectedStatisticDto {
}
