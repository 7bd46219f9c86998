package com.company.product.services.event.mining.call;

public class CountByAlarmSeverityByTypeResponse {
}
