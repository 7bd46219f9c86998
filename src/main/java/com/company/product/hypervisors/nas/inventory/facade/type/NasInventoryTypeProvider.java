package com.company.product.hypervisors.nas.inventory.facade.type;

import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The NAS inventory types ({@link NasConstants.TYPE}). A type without a model class resolves only by name or UUID.
 */
@Component
public class NasInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final Map<NasConstants.TYPE, Class> CLASSES = new HashMap<>();

    static {
        CLASSES.put(NasConstants.TYPE.NAS_DISCOVERY_ITEM, NasDiscoveryItem.class);
        CLASSES.put(NasConstants.TYPE.NAS_GROUP, NasGroup.class);
        CLASSES.put(NasConstants.TYPE.FILE_SHARE, NasFileShare.class);
        CLASSES.put(NasConstants.TYPE.NAS_BACKUP_OBJECT_PHY, NasPluginBackupObject.class);

        InventoryTypeService.addProvider(new NasInventoryTypeProvider());
    }

    public NasInventoryTypeProvider() {
        super(NasConstants.TYPE.values(), CLASSES, CommonConstants.HvType.NAS);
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
