package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hibernate queries over the Hyper-V VMs. Uses getCurrentSession, so it needs a session bound to
 * the calling context.
 */
@Repository("HypervVirtualMachineDao")
public class VirtualMachineDao {

    @Autowired
    protected SessionFactory sessionFactory;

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
                        "SELECT vm.masterTenantVid FROM HypervVirtualMachine vm "
                                + "WHERE vm.host.id IN (:hostIds) AND vm.masterTenantVid IS NOT NULL",
                        String.class)
                .setParameterList("hostIds", hostIds)
                .setReadOnly(true).list();
    }
}
