package com.company.product.api.services.ransomware.exclusionitems.dto;

public class RansomwareExclusionContainerDto {
}
