package com.company.product.services.licensing.hive;

import org.springframework.stereotype.Service;

@Service
public class SystemDataHive {
}
