package com.company.product.api.services.globalsearch.dto;

public class ItemDto {
}
