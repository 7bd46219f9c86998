package com.company.product.services.msptenantdata.tenantstatistic.core;

import org.springframework.stereotype.Service;

@Service
public class TenantStatisticService {
}
