package com.company.product.services.licensing.core.operations;

import org.springframework.stereotype.Service;

@Service
public class InstallLicenseOperation {
}
