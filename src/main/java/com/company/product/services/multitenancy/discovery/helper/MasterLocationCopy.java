package com.company.product.services.multitenancy.discovery.helper;

public class MasterLocationCopy {
}
