package com.company.product.services.transporter.deploy.call;

public class RemoveWindowsDeploymentInfoRequest {
}
