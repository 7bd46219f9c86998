package com.company.product.hypervisors.proxmox.inventory.facade.type;

import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ProxmoxInventoryTypeProvider extends AbstractInventoryTypeProvider {

    /**
     * Lookup table for every Proxmox inventory type. Snapshot, dirty bitmap, overlay file and the
     * VM states have no model class, so they resolve only by name or UUID.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, ProxmoxDiscoveryItem.class, "name.proxmox.discovery.item", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_CLUSTER, ProxmoxCluster.class, "name.proxmox.cluster", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_HOST, ProxmoxHost.class, "name.proxmox.host", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM, VirtualMachine.class, "name.proxmox.vm", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_STORAGE, ProxmoxStorage.class, "name.proxmox.storage", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_POOL, ProxmoxPool.class, "name.proxmox.pool", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_DISK, VirtualDisk.class, "name.proxmox.disk", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_NIC, VirtualNic.class, "name.proxmox.nic", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_NETWORK, Network.class, "name.proxmox.network", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_BACKUP_OBJECT_PHY, ProxmoxPluginBackupObject.class, "name.proxmox.bo.phy", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT, null, "name.proxmox.snapshot", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP, null, "name.proxmox.dirty.bitmap", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE, null, "name.proxmox.overlay.file", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN, null, "name.proxmox.vm.state.frozen", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED, null, "name.proxmox.vm.state.locked", CommonConstants.HvType.PROXMOX),
            TypeInfo.construct(ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON, null, "name.proxmox.vm.state.power.on", CommonConstants.HvType.PROXMOX)
    );

    static {
        InventoryTypeService.addProvider(new ProxmoxInventoryTypeProvider());
    }

    public ProxmoxInventoryTypeProvider() {
        super(TYPE_INFO_LIST);
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        TypeInfo typeInfo = clazz != null ? resolve(clazz, null) : resolve(typeName);
        return typeInfo == null ? null : typeInfo.getDisplayName();
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return ProxmoxConstants.DISCOVERY_ITEMS;
            case VM:
                return ProxmoxConstants.VMS;
            case STORAGE:
                return ProxmoxConstants.STORAGES;
            case NETWORK:
                return ProxmoxConstants.NETWORKS;
            case VIRTUAL_DISK:
                return ProxmoxConstants.DISKS;
            case VIRTUAL_NIC:
                return ProxmoxConstants.NICS;
            default:
                return Collections.emptySet();
        }
    }
}
