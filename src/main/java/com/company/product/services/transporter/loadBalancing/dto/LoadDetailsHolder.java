package com.company.product.services.transporter.loadBalancing.dto;

public class LoadDetailsHolder {
}
