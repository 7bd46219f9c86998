package com.company.product.api.services.event.dto;

public class GetEventsRequest {
}
