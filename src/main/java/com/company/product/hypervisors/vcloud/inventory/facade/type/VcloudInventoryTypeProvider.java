package com.company.product.hypervisors.vcloud.inventory.facade.type;

import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The vCloud Director inventory types ({@link VcloudConstants.TYPE}); the discovery item is the director itself. A type without a model class resolves only by name or UUID.
 */
@Component
public class VcloudInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final Map<VcloudConstants.TYPE, Class> CLASSES = new HashMap<>();

    static {
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_DIRECTOR, VcloudDiscoveryItem.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_VC, VirtualCenter.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_HOST, Host.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_DATASTORE, Datastore.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_ORG, Organization.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_VDC, VirtualDatacenter.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, VdcStorageProfile.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_VAPP, Vapp.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_VM, VirtualMachine.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK, VirtualDisk.class);
        CLASSES.put(VcloudConstants.TYPE.VCLOUD_BACKUP_OBJECT_PHY, VcloudPluginBackupObject.class);

        InventoryTypeService.addProvider(new VcloudInventoryTypeProvider());
    }

    public VcloudInventoryTypeProvider() {
        super(VcloudConstants.TYPE.values(), CLASSES, CommonConstants.HvType.VCLOUD);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return Set.of(VcloudConstants.TYPE.VCLOUD_DIRECTOR.getTypeName());
            case VM:
                return Set.of(VcloudConstants.TYPE.VCLOUD_VM.getTypeName());
            case STORAGE:
                return Set.of(VcloudConstants.TYPE.VCLOUD_DATASTORE.getTypeName(), VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE.getTypeName());
            case VIRTUAL_DISK:
                return Set.of(VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK.getTypeName());
            default:
                return Collections.emptySet();
        }
    }
}
