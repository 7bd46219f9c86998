package com.company.product.api.services.msptenantdata.tenantevent.call;

public class GetTenantEventsRequest {
}
