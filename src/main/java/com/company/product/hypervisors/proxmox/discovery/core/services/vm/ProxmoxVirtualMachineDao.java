package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Aggregate queries over Proxmox virtual machines.
 */
@Repository
public class ProxmoxVirtualMachineDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Counts the plain VMs and the templates among the VMs with the given vids.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        if (vidList == null || vidList.isEmpty()) {
            return new CountVmTypesResponse(0, 0);
        }
        final List<Long> ids = new ArrayList<>(vidList.size());
        for (String vid : vidList) {
            ids.add(InventoryTypeService.getIdFromVid(vid));
        }
        return new CountVmTypesResponse(count(ids, false), count(ids, true));
    }

    /**
     * The master tenant vids of the VMs on the given hosts; VMs without one are left out.
     */
    @SuppressWarnings("unchecked")
    public List<String> getVmMastertenantVids(List<Long> hostIds) {
        if (hostIds == null || hostIds.isEmpty()) {
            return Collections.emptyList();
        }
        final Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT vm.masterTenantVid FROM ProxmoxVirtualMachine vm "
                        + "WHERE vm.host.id IN (:hostIds) AND vm.masterTenantVid IS NOT NULL")
                .setParameterList("hostIds", hostIds)
                .setReadOnly(true);
        return query.list();
    }

    private int count(List<Long> ids, boolean templates) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM ProxmoxVirtualMachine vm WHERE vm.isTemplate = :template AND vm.id IN (:idList)")
                .setParameter("template", templates)
                .setParameterList("idList", ids)
                .setReadOnly(true)
                .setCacheable(true);
        final List result = query.list();
        // Throws ArithmeticException if the count exceeds the int range.
        return Math.toIntExact(result.isEmpty() ? 0L : (Long) result.get(0));
    }
}
