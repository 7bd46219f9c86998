package com.company.product.services.transporter.core.dto;

public class LoadDetailsRequestHolder {
}
