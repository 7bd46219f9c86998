package com.company.product.services.transporter.storage.operations;

public class DownloadTransporterPackageOperation {
}
