package com.company.product.services.transporter.core.universal.call;

public class AddUniversalTransporterRequest {
}
