package com.company.product.services.authentication.core.operations;

import org.springframework.stereotype.Service;

@Service
public class ManageSecurityTokenOperation {
}
