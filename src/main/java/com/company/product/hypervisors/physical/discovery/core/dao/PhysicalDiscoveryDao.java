/*
 * Counts stored physical discovery items with HQL, leaving out those whose change status is
 * CREATE_PENDING, and in the second method AIX items as well. Both use the session bound to the
 * current context, so they need one to be open there, such as inside a surrounding transaction.
 * Results are read-only and cacheable.
 */
package com.company.product.hypervisors.physical.discovery.core.dao;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PhysicalDiscoveryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        Query query = sessionFactory.getCurrentSession().createQuery(
                "SELECT COUNT(*) FROM PhysicalDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING).setReadOnly(true).setCacheable(true);
        // COUNT returns a single row, and the empty check turns a missing row into 0.
        List result = query.list();
        return result.isEmpty() ? 0 : (Long) result.get(0);
    }

    public long getNonAixDiscoveredItemCount() {
        // Under SQL null rules, rows with a null change status or null type fail the != tests and
        // are not counted.
        Query query = sessionFactory.getCurrentSession().createQuery(
                "SELECT COUNT(*) FROM PhysicalDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus AND di.type != :aixType")
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING).setParameter("aixType", PhysicalDiscoveryItem.TYPE.AIX).setReadOnly(true)
                .setCacheable(true);
        List result = query.list();
        return result.isEmpty() ? 0 : (Long) result.get(0);
    }
}
