package com.company.product.services.transporter.core.call;

public class LockTransporterForProcessingRequest {
}
