package com.company.product.hypervisors.vmware.inventory.facade.type;

import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.inventory.core.type.AbstractInventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Resolves the inventory types of VMware by model class, type name or type UUID, so that their vids
 * ("TYPE_NAME-id") can be built and read. A type without a model class resolves only by name or
 * UUID.
 */
@Component
public class VmwareInventoryTypeProvider extends AbstractInventoryTypeProvider {

    private static final CommonConstants.HvType HV = VmwareConstants.HV_TYPE;

    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, VmwareDiscoveryItem.class, "name.vmware", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VC, VirtualCenter.class, "name.vmware.vcenter", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATACENTER, Datacenter.class, "name.vmware.datacenter", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_CLUSTER, Cluster.class, "name.vmware.cluster", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_ESX, EsxHost.class, "name.vmware.esx", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, ResourcePool.class, "name.vmware.resource.pool", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_FOLDER, Folder.class, "name.vmware.folder", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VM, VirtualMachine.class, "name.vmware.vm", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE, Datastore.class, "name.vmware.datastore", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, DatastoreCluster.class, "name.vmware.datastore.cluster", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER, null, "name.vmware.datastore.dc.container", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_NETWORK, Network.class, "name.vmware.network", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DISK, VirtualDisk.class, "name.vmware.disk", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_NIC, VirtualNic.class, "name.vmware.nic", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_SNAPSHOT, null, "name.vmware.snapshot", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_TAG, Tag.class, "name.vmware.tag", HV),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_BACKUP_OBJECT_PHY, VmwarePluginBackupObject.class, "name.vmware.bo.phy", HV),
            TypeInfo.construct(VmwareConstants.TYPE.OTHER, null, "name.vmware.other", HV)
    );

    static {
        InventoryTypeService.addProvider(new VmwareInventoryTypeProvider());
    }

    public VmwareInventoryTypeProvider() {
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
                return Set.of(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeName());
            case VM:
                return Set.of(VmwareConstants.TYPE.VM.getTypeName());
            case STORAGE:
                return Set.of(VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName());
            case NETWORK:
                return Set.of(VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName());
            case VIRTUAL_DISK:
                return Set.of(VmwareConstants.TYPE.VMWARE_DISK.getTypeName());
            case VIRTUAL_NIC:
                return Set.of(VmwareConstants.TYPE.VMWARE_NIC.getTypeName());
            default:
                return Collections.emptySet();
        }
    }
}
