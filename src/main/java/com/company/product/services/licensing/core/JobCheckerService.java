package com.company.product.services.licensing.core;

import org.springframework.stereotype.Service;

@Service
public class JobCheckerService {
}
