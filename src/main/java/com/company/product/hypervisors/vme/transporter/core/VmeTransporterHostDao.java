/*
 * Repository that finds which transporter host owns the deployment info listing a given host id.
 * It runs on the session bound to the current context, so the caller must already have one open.
 */
package com.company.product.hypervisors.vme.transporter.core;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VmeTransporterHostDao {

    @Autowired
    private SessionFactory sessionFactory;

    public Long getTransporterIdByHostId(Long hostId) {
        // The subquery picks the deployment info that joins to the host. The outer query returns
        // that info's transporter ids.
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT th.id FROM TransporterHost th WHERE th.vmeDeploymentInfo.id = " +
                        "(SELECT vdi.id FROM VmeDeploymentInfo vdi JOIN vdi.vmeHosts vh WHERE vh.id = :hostId)")
                .setParameter("hostId", hostId)
                .setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        // An empty result gives null. If several rows match, only the first one is returned.
        return result.isEmpty() ? null : (Long) result.get(0);
    }
}
