package com.company.product.services.msp.msp.core;

import org.springframework.stereotype.Service;

@Service
public class MspConnectionThrottlingService {
}
