package com.company.product.hypervisors.nutanix.inventory.facade.type;

import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class NutanixInventoryTypeProvider extends AbstractInventoryTypeProvider {

    /**
     * Lookup table for every Nutanix inventory type. Snapshots have no model class, so they
     * resolve only by name or UUID.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, NutanixDiscoveryItem.class, "name.nutanix.discovery.item", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_CLUSTER, NutanixCluster.class, "name.nutanix.cluster", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_HOST, NutanixHost.class, "name.nutanix.host", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_VM, VirtualMachine.class, "name.nutanix.vm", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_STORAGE, StorageContainer.class, "name.nutanix.storage", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISK, VirtualDisk.class, "name.nutanix.disk", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NIC, VirtualNic.class, "name.nutanix.nic", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NETWORK, Network.class, "name.nutanix.network", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_SNAPSHOT, null, "name.nutanix.snapshot", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_BACKUP_OBJECT_PHY, NutanixPluginBackupObject.class, "name.nutanix.bo.phy", CommonConstants.HvType.NUTANIX)
    );

    static {
        InventoryTypeService.addProvider(new NutanixInventoryTypeProvider());
    }

    public NutanixInventoryTypeProvider() {
        super(TYPE_INFO_LIST);
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = clazz != null ? resolve(clazz, null) : resolve(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        NutanixConstants.TYPE type;
        switch (typeClass) {
            case DISCOVERY_ITEM:
                type = NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM;
                break;
            case VM:
                type = NutanixConstants.TYPE.NUTANIX_VM;
                break;
            case STORAGE:
                type = NutanixConstants.TYPE.NUTANIX_STORAGE;
                break;
            case NETWORK:
                type = NutanixConstants.TYPE.NUTANIX_NETWORK;
                break;
            case VIRTUAL_DISK:
                type = NutanixConstants.TYPE.NUTANIX_DISK;
                break;
            case VIRTUAL_NIC:
                type = NutanixConstants.TYPE.NUTANIX_NIC;
                break;
            default:
                return Collections.emptySet();
        }
        return CollectionUtils.set(type.getTypeName());
    }
}
