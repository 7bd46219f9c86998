package com.company.product.services.licensing.jobStatus;

import org.springframework.stereotype.Service;

@Service
public class LicensingJobStatusService {
}
