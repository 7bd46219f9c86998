package com.company.product.services.transporter.core.operation;

public abstract class AbstractManageTransporterOperation {
}
