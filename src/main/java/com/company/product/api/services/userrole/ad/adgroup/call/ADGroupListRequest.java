package com.company.product.api.services.userrole.ad.adgroup.call;

public class ADGroupListRequest {
}
