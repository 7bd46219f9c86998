package com.company.product.services.security.user.facade;

import org.springframework.stereotype.Service;

@Service
public class UserDtoHelperService {
}
