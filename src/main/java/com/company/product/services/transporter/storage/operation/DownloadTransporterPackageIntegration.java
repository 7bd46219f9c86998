package com.company.product.services.transporter.storage.operation;

public interface DownloadTransporterPackageIntegration {
}
