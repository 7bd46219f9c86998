package com.company.product.services.deploy.core.model;

public class WindowsTransporterPackageOptions {
}
