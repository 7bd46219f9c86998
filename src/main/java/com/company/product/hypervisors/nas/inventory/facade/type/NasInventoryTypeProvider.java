package com.company.product.hypervisors.nas.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The NAS inventory types ({@link NasConstants.TYPE}). A type without a model class resolves only by name or UUID.
 */
@Component
public class NasInventoryTypeProvider implements InventoryTypeProvider {

    private static final Map<NasConstants.TYPE, Class> CLASSES = new HashMap<>();

    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>();
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>();
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>();

    static {
        CLASSES.put(NasConstants.TYPE.NAS_DISCOVERY_ITEM, NasDiscoveryItem.class);
        CLASSES.put(NasConstants.TYPE.NAS_GROUP, NasGroup.class);
        CLASSES.put(NasConstants.TYPE.FILE_SHARE, NasFileShare.class);

        for (NasConstants.TYPE type : NasConstants.TYPE.values()) {
            Class clazz = CLASSES.get(type);
            TypeInfo typeInfo = TypeInfo.construct(type, clazz, "name." + type.name().toLowerCase().replace('_', '.'),
                    CommonConstants.HvType.NAS);
            if (clazz != null) {
                CLASS_TO_INFO.put(clazz, typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        InventoryTypeService.addProvider(new NasInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public String resolveSubType(Class clazz, Object object) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = TYPE_NAME_TO_INFO.get(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return NasConstants.DISCOVERY_ITEMS;
            case VOLUME:
                return NasConstants.FILE_SHARES;
            default:
                return Collections.emptySet();
        }
    }
}
