package com.company.product.services.transporter.core;

public class TransporterService {
}
