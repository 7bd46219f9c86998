package com.company.product.services.security.ad;

public abstract class AbstractActiveDirectoryService {
}
