package com.company.product.services.activity.core.model;

public interface ActivitySpecific {
}
