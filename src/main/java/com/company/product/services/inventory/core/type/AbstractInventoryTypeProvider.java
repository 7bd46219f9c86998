package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.HashMap;
import java.util.Map;

/**
 * The inventory types of one hypervisor's type enum, each with the model class it has, if any. A
 * type without a model class resolves only by name or UUID.
 *
 * @param <E> the type enum of the hypervisor
 */
public abstract class AbstractInventoryTypeProvider<E extends Enum<E> & HasTypeId> implements InventoryTypeProvider {

    private final Map<Class, TypeInfo> classToInfo = new HashMap<>();
    private final Map<String, TypeInfo> typeNameToInfo = new HashMap<>();
    private final Map<Long, TypeInfo> typeUuidToInfo = new HashMap<>();

    protected AbstractInventoryTypeProvider(E[] types, Map<E, Class> classes, CommonConstants.HvType hvType) {
        for (E type : types) {
            Class clazz = classes.get(type);
            TypeInfo typeInfo = TypeInfo.construct(type, clazz, "name." + type.name().toLowerCase().replace('_', '.'),
                    hvType);
            if (clazz != null) {
                classToInfo.put(clazz, typeInfo);
            }
            typeNameToInfo.put(typeInfo.getTypeName(), typeInfo);
            typeUuidToInfo.put(typeInfo.getTypeUuid(), typeInfo);
        }
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return classToInfo.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return typeNameToInfo.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return typeUuidToInfo.get(typeUuid);
    }

    @Override
    public String resolveSubType(Class clazz, Object object) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = typeNameToInfo.get(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }
}
