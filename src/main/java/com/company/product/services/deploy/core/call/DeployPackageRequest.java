package com.company.product.services.deploy.core.call;

public class DeployPackageRequest {
}
