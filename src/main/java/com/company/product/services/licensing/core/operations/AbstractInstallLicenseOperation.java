package com.company.product.services.licensing.core.operations;

public abstract class AbstractInstallLicenseOperation {
}
