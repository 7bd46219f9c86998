/*
 * Creates or refreshes the stored cluster under a cloud from one ClusterDto, and lists the
 * clusters of a cloud. discover reattaches the cloud, looks the cluster up by cloud id and uuid,
 * builds a new one only when none exists, copies name, status and enabled state, marks it normal
 * and saves it between a start and an end alerter log entry. The lookup method wraps every failure
 * in VmeDiscoveryServiceException.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VmeClusterService")
public class ClusterService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmeDiscoveryDao dao;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(rollbackFor = {Throwable.class})
    public VmeCluster discover(VmeCloud cloud, ClusterDto cluster, DateTime timestamp) {

        cloud = gr.reattach(cloud);

        // The cluster uuid is preferred and the numeric id is the fallback, e.g. id 5 with no uuid
        // gives key "5"; a change in either source moves the cluster to a different key.
        String uuid = cluster.getUuid() != null ? cluster.getUuid() : String.valueOf(cluster.getId());

        VmeCluster entity = dao.findCluster(cloud.getId(), uuid);
        // Cloud link, uuid and added time are set only on creation, so a refreshed cluster keeps
        // its original added time.
        if (entity == null) {
            entity = new VmeCluster()
                .setCloud(cloud)
                .setUuid(uuid)
                .setAdded(timestamp);
        }

        // A null enabled flag is stored as true; only an explicit false disables the cluster.
        entity.setName(cluster.getName())
            .setStatus(cluster.getStatus())
            .setEnabled(null == cluster.getEnabled() || cluster.getEnabled())
            .setUpdated(timestamp);

        entity.setCondition(Hierarchical.CONDITION.NORMAL);

        //
        // log
        //

        alerter.l7info(
            Options.prefixedBy(cloud),
            "vme.services.cluster.start", entity.getName(), cluster.toString()
        );

        // Logging and the return value use the instance save hands back rather than the one built
        // above.
        entity = gr.save(entity);

        //
        // log
        //

        alerter.l7info(
            Options.prefixedBy(cloud),
            "vme.services.cluster.end", entity.getName(), entity.toString()
        );

        return entity;
    }

    /** Returns clusters by given cloud */
    public List<VmeCluster> getByCloud(VmeCloud cloud) throws VmeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                VmeCluster.class,
                Restriction.NAME_ASC_CI,
                new Object[]{"cloud", cloud}
            );
        } catch (Throwable t) {
            // Wraps anything thrown by the lookup, including errors, so callers handle one checked
            // exception type.
            throw new VmeDiscoveryServiceException(t);
        }
    }

}
