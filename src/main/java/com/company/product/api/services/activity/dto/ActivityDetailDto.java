package com.company.product.api.services.activity.dto;

public class ActivityDetailDto {
}
