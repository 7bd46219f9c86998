package com.company.product.api.services.home.pql.dto;

public class ProductQualifiedLeadButtonDto {
}
