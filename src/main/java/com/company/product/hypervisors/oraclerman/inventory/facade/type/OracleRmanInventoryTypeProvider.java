package com.company.product.hypervisors.oraclerman.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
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
 * The Oracle RMAN inventory types ({@link OracleRmanConstants.TYPE}). A type without a model class resolves only by name or UUID.
 */
@Component
public class OracleRmanInventoryTypeProvider implements InventoryTypeProvider {

    private static final Map<OracleRmanConstants.TYPE, Class> CLASSES = new HashMap<>();

    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>();
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>();
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>();

    static {
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, OracleRmanDiscoveryItem.class);
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanDatabaseGroup.class);
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, OracleRmanDatabase.class);

        for (OracleRmanConstants.TYPE type : OracleRmanConstants.TYPE.values()) {
            Class clazz = CLASSES.get(type);
            TypeInfo typeInfo = TypeInfo.construct(type, clazz, "name." + type.name().toLowerCase().replace('_', '.'),
                    CommonConstants.HvType.ORACLERMAN);
            if (clazz != null) {
                CLASS_TO_INFO.put(clazz, typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        InventoryTypeService.addProvider(new OracleRmanInventoryTypeProvider());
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
                return Set.of(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeName());
            case DATABASE:
                return Set.of(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.getTypeName());
            default:
                return Collections.emptySet();
        }
    }
}
