package com.company.product.services.security.ad.adgroup.core;

import org.springframework.stereotype.Service;

@Service
public class ADGroupService {
}
