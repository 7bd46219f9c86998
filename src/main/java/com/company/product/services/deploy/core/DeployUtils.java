package com.company.product.services.deploy.core;

public class DeployUtils {
}
