package com.company.product.services.job.management.core.model;

public interface HasSourceVid {

    String getSourceVid();
}
