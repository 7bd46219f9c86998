package com.company.product.services.inventory.core.type;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

import java.util.Set;

/**
 * Knows the inventory types of one area and registers itself through
 * {@link InventoryTypeService#addProvider(InventoryTypeProvider)}. Each method answers null (or an
 * empty set) for what the provider does not know.
 */
public interface InventoryTypeProvider {

    /**
     * The groups of types that callers ask about.
     */
    enum TYPE_CLASS {
        DISCOVERY_ITEM,
        VM,
        STORAGE,
        NETWORK,
        VIRTUAL_DISK,
        VIRTUAL_NIC,
        VOLUME,
        SITE,
        DATABASE,
        BACKUP
    }

    TypeInfo resolve(Class clazz, @N Identifiable item);

    TypeInfo resolve(String typeName);

    TypeInfo resolve(Long typeUuid);

    String resolveSubType(Class clazz, Object object);

    Object resolveHumanDisplayName(Class clazz, String typeName);

    /**
     * The type names of the group.
     */
    Set<String> getTypesFor(TYPE_CLASS typeClass);
}
