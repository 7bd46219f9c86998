package com.company.product.api.services.transporter.dto;

/**
 * Invalid transporter public ip, as sent to and from the UI.
 */
public class InvalidTransporterPublicIpDto {


}
