package com.company.product.services.security.user.mining;

import org.springframework.stereotype.Service;

@Service
public class UserDataMiningService {
}
