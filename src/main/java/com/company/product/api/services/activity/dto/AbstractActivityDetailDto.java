package com.company.product.api.services.activity.dto;

public abstract class AbstractActivityDetailDto {
}
