package com.company.product.api.services.userrole.twofa.call;

public class UpdateTwoFaInfoRequest {
}
