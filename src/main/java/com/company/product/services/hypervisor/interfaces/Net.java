package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;

/**
 * A virtual network.
 */
public interface Net extends Identifiable {

}
