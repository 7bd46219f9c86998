// Stands in for InventoryNavigator of VMware's vSphere Java client (mo layer): searches the
// inventory tree below an entity. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.rmi.RemoteException;

public class InventoryNavigator {

    private final ManagedEntity rootEntity;

    public InventoryNavigator(ManagedEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    /**
     * Every entity of the given type (e.g. "VirtualMachine") in the tree below the root entity, at any
     * depth; the root itself too when it has that type.
     */
    public ManagedEntity[] searchManagedEntities(String type) throws RemoteException {
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType(type);
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setPathSet(new String[] {"name"});

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(rootEntity.getMOR());
        objectSpec.setSkip(Boolean.FALSE);
        objectSpec.setSelectSet(PropertyCollectorUtil.buildFullTraversal());

        PropertyFilterSpec filterSpec = new PropertyFilterSpec();
        filterSpec.setObjectSet(new ObjectSpec[] {objectSpec});
        filterSpec.setPropSet(new PropertySpec[] {propertySpec});

        ServerConnection connection = rootEntity.getServerConnection();
        ObjectContent[] contents = connection.getVimService().retrieveProperties(
                connection.getServiceInstance().getServiceContent().getPropertyCollector(),
                new PropertyFilterSpec[] {filterSpec});
        if (contents == null) {
            return new ManagedEntity[0];
        }
        ManagedEntity[] entities = new ManagedEntity[contents.length];
        for (int i = 0; i < contents.length; i++) {
            entities[i] = MorUtil.createExactManagedEntity(connection, contents[i].getObj());
        }
        return entities;
    }
}
