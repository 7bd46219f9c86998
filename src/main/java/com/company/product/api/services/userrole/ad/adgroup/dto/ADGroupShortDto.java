package com.company.product.api.services.userrole.ad.adgroup.dto;

public class ADGroupShortDto {
}
