package com.company.product.services.transporter.transporterHost;

public class TransporterHostService {
}
