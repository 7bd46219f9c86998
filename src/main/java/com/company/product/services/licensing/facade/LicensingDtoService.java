package com.company.product.services.licensing.facade;

import org.springframework.stereotype.Service;

@Service
public class LicensingDtoService {
}
