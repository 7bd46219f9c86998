package com.company.product.api.services.globalsearch.dto.shared;

public class JobItemDto {
}
