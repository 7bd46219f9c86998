package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
public interface VirtualContainer extends Identifiable {

    Long getId();
}
