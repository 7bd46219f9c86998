package com.company.product.api.services.sslcertificate.dto;

public class InstallStateDto {
}
