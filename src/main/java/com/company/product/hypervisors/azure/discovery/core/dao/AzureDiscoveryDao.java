package com.company.product.hypervisors.azure.discovery.core.dao;

import com.company.product.hypervisors.azure.discovery.core.model.AzureStateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AzureDiscoveryDao {

    @Autowired
    private SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        // Items still in CREATE_PENDING are left out, so only items past creation are counted.
        Query query = sessionFactory.getCurrentSession()
                .createQuery(
                        "SELECT COUNT(*) FROM AzureDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", AzureStateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);

        List result = query.list();
        // COUNT(*) yields a single row; the empty check is a guard that returns 0 instead of
        // failing on get(0).
        return result.isEmpty() ? 0 : (Long) result.get(0);
    }
}
