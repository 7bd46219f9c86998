package com.company.product.services.transporter.core.integration.call;

public class PrepareForDiscoveryRequest {
}
