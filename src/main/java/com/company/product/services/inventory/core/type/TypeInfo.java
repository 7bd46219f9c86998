package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;

import lombok.Getter;

/**
 * One inventory type: its id, the model class that holds its items (null for a type without
 * one), the message key of its display name and the hypervisor type it belongs to.
 */
@Getter
public class TypeInfo implements HasTypeId {

    private final HasTypeId type;
    private final Class clazz;
    private final String displayName;
    private final CommonConstants.HvType hvType;

    private TypeInfo(HasTypeId type, Class clazz, String displayName, CommonConstants.HvType hvType) {
        this.type = type;
        this.clazz = clazz;
        this.displayName = displayName;
        this.hvType = hvType;
    }

    public static TypeInfo construct(HasTypeId type, Class clazz, String displayName, CommonConstants.HvType hvType) {
        return new TypeInfo(type, clazz, displayName, hvType);
    }

    @Override
    public String getValue() {
        return type.getValue();
    }

    @Override
    public String getTypeName() {
        return type.getTypeName();
    }

    @Override
    public Long getTypeUuid() {
        return type.getTypeUuid();
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
