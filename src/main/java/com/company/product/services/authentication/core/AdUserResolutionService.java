package com.company.product.services.authentication.core;

import org.springframework.stereotype.Service;

@Service
public class AdUserResolutionService {
}
