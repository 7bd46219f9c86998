package com.company.product.services.deploy.core.dto;

public class LinuxPkiCredentials {
}
