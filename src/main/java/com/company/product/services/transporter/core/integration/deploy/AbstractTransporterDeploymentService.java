package com.company.product.services.transporter.core.integration.deploy;

public abstract class AbstractTransporterDeploymentService {
}
