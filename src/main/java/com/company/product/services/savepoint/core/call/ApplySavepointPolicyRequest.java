package com.company.product.services.savepoint.core.call;

public class ApplySavepointPolicyRequest {
}
