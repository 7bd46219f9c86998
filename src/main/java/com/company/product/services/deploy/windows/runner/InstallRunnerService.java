package com.company.product.services.deploy.windows.runner;

public class InstallRunnerService {
}
