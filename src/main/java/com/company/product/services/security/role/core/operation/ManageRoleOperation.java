package com.company.product.services.security.role.core.operation;

import org.springframework.stereotype.Service;

@Service
public class ManageRoleOperation {
}
