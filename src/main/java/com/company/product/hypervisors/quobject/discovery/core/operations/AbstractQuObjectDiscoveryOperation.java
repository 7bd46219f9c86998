/*
 * Common base for the quObject discovery operations. It adds a field-injected
 * VolatileObjectService to what AbstractDiscoveryOperation already supplies.
 */
package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractQuObjectDiscoveryOperation extends AbstractDiscoveryOperation {

  @Autowired
  protected VolatileObjectService volatileObjectService;
}
