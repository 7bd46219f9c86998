package com.company.product.services.transporter.discovery.call;

public class DiscoverPhysicalTransporterRequest {
}
