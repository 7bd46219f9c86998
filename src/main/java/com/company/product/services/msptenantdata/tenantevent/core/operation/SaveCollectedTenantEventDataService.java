package com.company.product.services.msptenantdata.tenantevent.core.operation;

import org.springframework.stereotype.Service;

@Service
public class SaveCollectedTenantEventDataService {
}
