package com.company.product.services.transporterPool.core.model;

public class TransporterPool {
}
