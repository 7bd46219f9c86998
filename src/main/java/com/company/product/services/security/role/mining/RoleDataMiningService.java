package com.company.product.services.security.role.mining;

import org.springframework.stereotype.Service;

@Service
public class RoleDataMiningService {
}
