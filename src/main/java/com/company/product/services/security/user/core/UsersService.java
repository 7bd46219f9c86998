package com.company.product.services.security.user.core;

import org.springframework.stereotype.Service;

@Service
public class UsersService {
}
