package com.company.product.services.deploy.smb.services;

public interface SmbDeploymentService {
}
