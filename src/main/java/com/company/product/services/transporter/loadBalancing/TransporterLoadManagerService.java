package com.company.product.services.transporter.loadBalancing;

public class TransporterLoadManagerService {
}
