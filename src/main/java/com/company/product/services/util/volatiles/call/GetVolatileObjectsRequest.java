package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the tracked objects of the given types that belong to a parent item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVolatileObjectsRequest {

    private Identifiable parent;
    private String parentIdentifier;
    private List<HasTypeId> objectTypes;
}
