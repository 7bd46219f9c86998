package com.company.product.services.deploy.windows.runner.dto;

public class ExitCodeInfo {
}
