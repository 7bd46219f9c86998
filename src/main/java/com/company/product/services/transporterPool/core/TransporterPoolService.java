package com.company.product.services.transporterPool.core;

public class TransporterPoolService {
}
