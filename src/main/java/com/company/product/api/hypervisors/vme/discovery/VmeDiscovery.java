package com.company.product.api.hypervisors.vme.discovery;

public interface VmeDiscovery {
}
