package com.company.product.api.services.location.dto;

public class ExtendedLocationDto {
}
