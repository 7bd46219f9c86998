package com.company.product.services.deploy.core;

public interface PackageDeploymentService {
}
