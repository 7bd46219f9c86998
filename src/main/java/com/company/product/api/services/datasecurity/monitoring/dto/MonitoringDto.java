package com.company.product.api.services.datasecurity.monitoring.dto;

public class MonitoringDto {
}
