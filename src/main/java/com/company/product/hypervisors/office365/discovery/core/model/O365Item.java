package com.company.product.hypervisors.office365.discovery.core.model;

public interface O365Item {
}
