package com.company.product.api.services.multitenancy.call;

public class GetTenantsRequest {
}
