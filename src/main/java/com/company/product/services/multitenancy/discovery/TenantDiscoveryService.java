package com.company.product.services.multitenancy.discovery;

import org.springframework.stereotype.Service;

@Service
public class TenantDiscoveryService {
}
