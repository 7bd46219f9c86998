package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inventory types of one hypervisor, each with the model class it has, if any. A type without a
 * model class resolves only by name or UUID.
 */
public abstract class AbstractInventoryTypeProvider implements InventoryTypeProvider {

    private final Map<Class, TypeInfo> classToInfo = new HashMap<>();
    private final Map<String, TypeInfo> typeNameToInfo = new HashMap<>();
    private final Map<Long, TypeInfo> typeUuidToInfo = new HashMap<>();

    /**
     * Each constant of the type enum, with its model class if the map holds one, and a display name
     * made of its name.
     */
    protected <E extends Enum<E> & HasTypeId> AbstractInventoryTypeProvider(E[] types, Map<E, Class> classes,
            CommonConstants.HvType hvType) {
        for (E type : types) {
            register(TypeInfo.construct(type, classes.get(type), "name." + type.name().toLowerCase().replace('_', '.'),
                    hvType));
        }
    }

    protected AbstractInventoryTypeProvider(List<TypeInfo> typeInfos) {
        for (TypeInfo typeInfo : typeInfos) {
            register(typeInfo);
        }
    }

    private void register(TypeInfo typeInfo) {
        if (typeInfo.getClazz() != null) {
            classToInfo.put(typeInfo.getClazz(), typeInfo);
        }
        typeNameToInfo.put(typeInfo.getTypeName(), typeInfo);
        typeUuidToInfo.put(typeInfo.getTypeUuid(), typeInfo);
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
