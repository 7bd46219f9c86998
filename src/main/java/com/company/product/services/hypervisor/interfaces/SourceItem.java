package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

/**
 * An inventory item that jobs take as their source.
 */
public interface SourceItem extends Hierarchical, IdentifiableUuid, HypervisorTypeAware {

    DateTime getUpdated();

    SourceItem setUpdated(DateTime updated);

}
