package com.company.product.hypervisors.oraclerman.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The Oracle RMAN inventory types ({@link OracleRmanConstants.TYPE}). A type without a model class resolves only by name or UUID.
 */
@Component
public class OracleRmanInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final Map<OracleRmanConstants.TYPE, Class> CLASSES = new HashMap<>();

    static {
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, OracleRmanDiscoveryItem.class);
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanDatabaseGroup.class);
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, OracleRmanDatabase.class);
        CLASSES.put(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_SAVEPOINT, OracleRmanDatabaseSavepoint.class);

        InventoryTypeService.addProvider(new OracleRmanInventoryTypeProvider());
    }

    public OracleRmanInventoryTypeProvider() {
        super(OracleRmanConstants.TYPE.values(), CLASSES, CommonConstants.HvType.ORACLERMAN);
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
