package com.company.product.services.msptenantdata.core.operation;

import org.springframework.stereotype.Service;

@Service
public class MtDataCollectService {
}
