package com.company.product.api.services.ipac.dto;

public class IpAccessControlDto {
}
