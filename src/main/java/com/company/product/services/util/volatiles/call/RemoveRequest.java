package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes the tracked objects of the given types (and, when given, identifiers) under a parent.
 * The filter closure may drop objects from the found list before they are removed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveRequest {

    private Identifiable parent;
    private HasTypeId parentType;
    private String parentIdentifier;
    private List<HasTypeId> objectTypes;
    private List<String> objectIdentifiers;
    private ExecuteParamClosure<List<VolatileObject>> filterClosure;

    public RemoveRequest setObjectIdentifiers(Collection<String> objectIdentifiers) {
        this.objectIdentifiers = objectIdentifiers == null ? null : new ArrayList<>(objectIdentifiers);
        return this;
    }
}
