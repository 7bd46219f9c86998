package com.company.product.api.services.userrole.twofa.dto;

public class TwoFaInfoDto {
}
