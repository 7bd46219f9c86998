package com.company.product.api.hypervisors.physical.bmr.dto;

public class CreateBootableMediaRequestDto {
}
