package com.company.product.api.services.transporter.dto;

public class InvalidTransporterPublicIpDto {


}
