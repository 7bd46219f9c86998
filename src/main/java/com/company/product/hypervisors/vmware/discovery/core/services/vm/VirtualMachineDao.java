package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hibernate queries over the VMware VMs. Uses getCurrentSession, so it needs a session bound to
 * the calling context.
 */
@Repository("VmwareVirtualMachineDao")
public class VirtualMachineDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * How many of the items (by vid) are VMware VMs and how many are VMware templates; vids of
     * other types are not counted.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        List<Long> ids = new ArrayList<>();
        if (vidList != null) {
            for (String vid : vidList) {
                if (InventoryUtils.is(VmwareConstants.TYPE.VM, vid)) {
                    ids.add(InventoryTypeService.getIdFromVid(vid));
                }
            }
        }
        if (ids.isEmpty()) {
            return new CountVmTypesResponse(0, 0);
        }
        List<Boolean> templateFlags = sessionFactory.getCurrentSession()
                .createQuery("SELECT vm.isTemplate FROM VmwareVirtualMachine vm WHERE vm.id IN (:ids)", Boolean.class)
                .setParameterList("ids", ids)
                .setReadOnly(true).list();
        int templates = (int) templateFlags.stream().filter(Boolean.TRUE::equals).count();
        return new CountVmTypesResponse(templateFlags.size() - templates, templates);
    }

    /**
     * The master tenant vids of the VMs on the given hosts; VMs without one are left out. An empty
     * host list gives an empty result without a query.
     */
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        if (hostIds == null || hostIds.isEmpty()) {
            return new ArrayList<>();
        }
        return sessionFactory.getCurrentSession()
                .createQuery(
                        "SELECT vm.masterTenantVid FROM VmwareVirtualMachine vm "
                                + "WHERE vm.host.id IN (:hostIds) AND vm.masterTenantVid IS NOT NULL",
                        String.class)
                .setParameterList("hostIds", hostIds)
                .setReadOnly(true).list();
    }
}
