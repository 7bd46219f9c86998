package com.company.product.services.inventory.core.type;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.proxy.HibernateProxyHelper;

/**
 * Inventory types and vids. A vid names one inventory item as its type name and its id, joined
 * by {@link #SEPARATOR}: "JOB-12". The types come from the registered providers, asked in the
 * order they registered; the first answer wins.
 */
public final class InventoryTypeService {

    public static final String SEPARATOR = "-";

    private static final List<InventoryTypeProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private InventoryTypeService() {
    }

    public static void addProvider(InventoryTypeProvider provider) {
        PROVIDERS.add(provider);
    }

    public static String toVid(String typeName, Long id) {
        return typeName + SEPARATOR + id;
    }

    public static String toVid(HasTypeId type, Long id) {
        return toVid(type.getTypeName(), id);
    }

    public static String toVid(TypeInfo typeInfo, Long id) {
        return toVid(typeInfo.getTypeName(), id);
    }

    /**
     * The vid of the type with the UUID, or null when no provider knows the UUID.
     */
    public static String toVid(Long typeUuid, Long id) {
        TypeInfo typeInfo = getTypeInfo(typeUuid);
        return typeInfo == null ? null : toVid(typeInfo, id);
    }

    /**
     * The vid of the item, or null for a null item.
     */
    public static String toVid(Identifiable item) {
        return item == null ? null : toVid(getTypeInfoFromInstance(item), item.getId());
    }

    /**
     * The vids of the items, in their order; null for null items.
     */
    public static List<String> toVid(Collection<? extends Identifiable> items) {
        return items == null ? null : items.stream().map(InventoryTypeService::toVid).collect(java.util.stream.Collectors.toList());
    }

    /**
     * The vids of the items, in their order.
     */
    public static String[] toVidArray(Collection<? extends Identifiable> items) {
        return items == null ? null : items.stream().map(InventoryTypeService::toVid).toArray(String[]::new);
    }

    /**
     * The type name and the id that the vid holds, or null when the string is no vid.
     */
    public static Pair<String, Long> fromVid(String vid) {
        if (vid == null) {
            return null;
        }
        int index = vid.lastIndexOf(SEPARATOR);
        if (index <= 0 || index == vid.length() - 1) {
            return null;
        }
        try {
            return new ImmutablePair<>(vid.substring(0, index), Long.valueOf(vid.substring(index + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The id that the vid holds, or null when the string is no vid.
     */
    public static Long getIdFromVid(String vid) {
        Pair<String, Long> pair = fromVid(vid);
        return pair == null ? null : pair.getTwo();
    }

    /**
     * The ids that the vids hold, in their order; a string that is no vid gives null.
     */
    public static List<Long> getIdFromVid(List<String> vids) {
        List<Long> ids = new ArrayList<>(vids.size());
        for (String vid : vids) {
            ids.add(getIdFromVid(vid));
        }
        return ids;
    }

    /**
     * The type of the vid, or null when the string is no vid or no provider knows its type.
     */
    public static TypeInfo getTypeInfoFromVid(String vid) {
        Pair<String, Long> pair = fromVid(vid);
        return pair == null ? null : getTypeInfoFromTypeName(pair.getOne());
    }

    public static TypeInfo getTypeInfoFromTypeName(String typeName) {
        if (typeName == null) {
            return null;
        }
        for (InventoryTypeProvider provider : PROVIDERS) {
            TypeInfo typeInfo = provider.resolve(typeName);
            if (typeInfo != null) {
                return typeInfo;
            }
        }
        return null;
    }

    public static TypeInfo getTypeInfo(Long typeUuid) {
        if (typeUuid == null) {
            return null;
        }
        for (InventoryTypeProvider provider : PROVIDERS) {
            TypeInfo typeInfo = provider.resolve(typeUuid);
            if (typeInfo != null) {
                return typeInfo;
            }
        }
        return null;
    }

    public static TypeInfo getTypeInfo(HasTypeId type) {
        return type == null ? null : getTypeInfoFromTypeName(type.getTypeName());
    }

    /**
     * The type of the model class; a class that no provider lists takes the type of its nearest
     * listed superclass.
     */
    public static TypeInfo getTypeInfo(Class clazz) {
        return resolve(clazz, null);
    }

    public static TypeInfo getTypeInfo(Identifiable item) {
        return getTypeInfoFromInstance(item);
    }

    /**
     * The type of the object by its class, a Hibernate proxy by the class it stands for.
     */
    public static TypeInfo getTypeInfoFromInstance(Object object) {
        // No instance has a type of no kind: callers then fall back to a type they were given.
        if (object == null) {
            return TypeInfo.construct(null, null, null, null);
        }
        return resolve(HibernateProxyHelper.getClassWithoutInitializingProxy(object),
                object instanceof Identifiable ? (Identifiable) object : null);
    }

    private static TypeInfo resolve(Class clazz, Identifiable item) {
        for (Class current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            for (InventoryTypeProvider provider : PROVIDERS) {
                TypeInfo typeInfo = provider.resolve(current, item);
                if (typeInfo != null) {
                    return typeInfo;
                }
            }
        }
        return null;
    }

    /**
     * The sub type of the object that its provider gives, or null.
     */
    public static String getSubType(Object object) {
        if (object == null) {
            return null;
        }
        Class clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(object);
        for (InventoryTypeProvider provider : PROVIDERS) {
            String subType = provider.resolveSubType(clazz, object);
            if (subType != null) {
                return subType;
            }
        }
        return null;
    }

    /**
     * The display name of the item's type, as its provider gives it.
     */
    public static Object getHumanDisplayName(Identifiable item) {
        TypeInfo typeInfo = getTypeInfoFromInstance(item);
        if (item == null || typeInfo == null) {
            return null;
        }
        Class clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(item);
        for (InventoryTypeProvider provider : PROVIDERS) {
            if (provider.resolve(typeInfo.getTypeName()) != null) {
                return provider.resolveHumanDisplayName(clazz, typeInfo.getTypeName());
            }
        }
        return typeInfo.getDisplayName();
    }

    public static boolean isTypeClass(HasTypeId type, InventoryTypeProvider.TYPE_CLASS typeClass) {
        return type != null && isTypeNameOf(type.getTypeName(), typeClass);
    }

    /**
     * Whether the vid's type is in the group.
     */
    public static boolean isTypeClass(String vid, InventoryTypeProvider.TYPE_CLASS typeClass) {
        Pair<String, Long> pair = fromVid(vid);
        return pair != null && isTypeNameOf(pair.getOne(), typeClass);
    }

    private static boolean isTypeNameOf(String typeName, InventoryTypeProvider.TYPE_CLASS typeClass) {
        for (InventoryTypeProvider provider : PROVIDERS) {
            if (provider.getTypesFor(typeClass).contains(typeName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDiscoveryItem(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.DISCOVERY_ITEM);
    }

    public static boolean isVm(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VM);
    }

    /**
     * Whether the type is a VM type; a null type is not.
     */
    public static boolean isVm(TypeInfo typeInfo) {
        return typeInfo != null && isTypeNameOf(typeInfo.getTypeName(), InventoryTypeProvider.TYPE_CLASS.VM);
    }

    public static boolean isVirtualDisk(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VIRTUAL_DISK);
    }

    public static boolean isVirtualNic(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VIRTUAL_NIC);
    }

    public static boolean isStorage(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.STORAGE);
    }

    public static boolean isVolume(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.VOLUME);
    }

    public static boolean isSite(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.SITE);
    }

    public static boolean isDatabase(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.DATABASE);
    }

    public static boolean isBackup(String vid) {
        return isTypeClass(vid, InventoryTypeProvider.TYPE_CLASS.BACKUP);
    }
}
