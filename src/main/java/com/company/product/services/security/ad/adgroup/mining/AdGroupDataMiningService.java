package com.company.product.services.security.ad.adgroup.mining;

import org.springframework.stereotype.Service;

@Service
public class AdGroupDataMiningService {
}
