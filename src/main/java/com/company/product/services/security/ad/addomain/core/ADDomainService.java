package com.company.product.services.security.ad.addomain.core;

import org.springframework.stereotype.Service;

@Service
public class ADDomainService {
}
