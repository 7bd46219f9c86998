/*
 * Describes the VME inventory types and registers them with InventoryTypeService. A fixed list of
 * TypeInfo entries ties each VmeConstants.TYPE value to its discovery model class, or null when it
 * has none, and to a display-name key. A static initializer indexes that list by class, type name
 * and type UUID, then registers a provider instance, so registration happens when the class is
 * initialized. The resolve methods are plain map lookups that return null on a miss, and
 * resolveHumanDisplayName combines two of them.
 */
package com.company.product.hypervisors.vme.inventory.facade.type;

import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualDisk;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualNic;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class VmeInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Entries with a null class (checkpoint, powered-on state, backup session) exist so that their
     * type can still be resolved by name or UUID and given a display name.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VmeConstants.TYPE.VME_MANAGER, VmeDiscoveryItem.class, "name.vme.manager", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_CLOUD, VmeCloud.class, "name.vme.cloud", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_CLUSTER, VmeCluster.class, "name.vme.cluster", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_HOST, VmeHost.class, "name.vme.host", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_VM, VmeVirtualMachine.class, "name.vme.vm", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_CHECKPOINT, null, "name.vme.checkpoint", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_DISK, VmeVirtualDisk.class, "name.vme.disk", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_NIC, VmeVirtualNic.class, "name.vme.nic", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_STORAGE, VmeStorage.class, "name.vme.storage", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_NETWORK, VmeNetwork.class, "name.vme.network", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_GROUP, VmeGroup.class, "name.vme.group", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_BACKUP_OBJECT_PHY, VmePluginBackupObject.class, "name.vme.bo.phy", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_VM_STATE_POWERED_ON, null, "name.vme.vm.state.power.on", CommonConstants.HvType.VME),
            TypeInfo.construct(VmeConstants.TYPE.VME_BACKUP_SESSION, null, "name.vme.backup.session", CommonConstants.HvType.VME)
    );

    /**
     * Three indexes over the same list, each sized to its entry count; the shown code writes them
     * only in the static block below and only reads them afterwards.
     */
    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registers a new instance made here, separate from any instance Spring creates for the
        // @Component annotation.
        InventoryTypeService.addProvider(new VmeInventoryTypeProvider());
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
    public String resolveSubType(Class clazz, Object object) { return null; }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String typeName) {
        // Tries the class first and falls back to the type name when clazz is null or has no
        // entry; the result is the display-name key given at construction, or null if neither
        // lookup matches.
        TypeInfo info = clazz != null ? resolve(clazz, null) : null;
        if (info == null) {
            info = resolve(typeName);
        }
        return info == null ? null : info.getDisplayName();
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // Maps each type category to its VME type-name set from VmeConstants; any category not
        // listed gets an empty set, never null.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return VmeConstants.DISCOVERY_ITEMS;
            case VM:
                return VmeConstants.VMS;
            case STORAGE:
                return VmeConstants.STORAGES;
            case NETWORK:
                return VmeConstants.NETWORKS;
            case VIRTUAL_DISK:
                return VmeConstants.DISKS;
            case VIRTUAL_NIC:
                return VmeConstants.NICS;
            default:
                return Collections.emptySet();
        }
    }
}
