package com.company.product.hypervisors.hyperv.inventory.facade.type;

import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Resolves the inventory types of Hyper-V by model class, type name or type UUID, so that their vids
 * ("TYPE_NAME-id") can be built and read. A type without a model class resolves only by name or
 * UUID.
 */
@Component
public class HypervInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, HypervDiscoveryItem.class, "name.hyperv", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_CLUSTER, HypervCluster.class, "name.hyperv.cluster", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_HOST, HypervHost.class, "name.hyperv.host", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_VM, VirtualMachine.class, "name.hyperv.vm", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_DISK, VirtualDisk.class, "name.hyperv.disk", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_NIC, VirtualNic.class, "name.hyperv.nic", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_PATH, Path.class, "name.hyperv.path", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_NETWORK, Network.class, "name.hyperv.network", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_SNAPSHOT, null, "name.hyperv.snapshot", CommonConstants.HvType.HYPERV),
            TypeInfo.construct(HypervConstants.TYPE.HYPERV_BACKUP_OBJECT_PHY, HypervPluginBackupObject.class, "name.hyperv.bo.phy", CommonConstants.HvType.HYPERV)
    );

    static {
        InventoryTypeService.addProvider(new HypervInventoryTypeProvider());
    }

    public HypervInventoryTypeProvider() {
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
                return Set.of(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeName());
            case VM:
                return Set.of(HypervConstants.TYPE.HYPERV_VM.getTypeName());
            case STORAGE:
                return Set.of(HypervConstants.TYPE.HYPERV_PATH.getTypeName());
            case NETWORK:
                return Set.of(HypervConstants.TYPE.HYPERV_NETWORK.getTypeName());
            case VIRTUAL_DISK:
                return Set.of(HypervConstants.TYPE.HYPERV_DISK.getTypeName());
            case VIRTUAL_NIC:
                return Set.of(HypervConstants.TYPE.HYPERV_NIC.getTypeName());
            default:
                return Collections.emptySet();
        }
    }
}
