package com.company.product.services.licensing.status;

import org.springframework.stereotype.Service;

@Service
public class LicensingStatusService {
}
