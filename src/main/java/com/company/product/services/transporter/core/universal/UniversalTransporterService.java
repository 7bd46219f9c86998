package com.company.product.services.transporter.core.universal;

public class UniversalTransporterService {
}
