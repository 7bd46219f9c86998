package com.company.product.api.services.credential.dto;

public class CredentialDto {
}
