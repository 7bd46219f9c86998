package com.company.product.services.authentication.user;

import org.springframework.stereotype.Service;

@Service
public class UserService {
}
