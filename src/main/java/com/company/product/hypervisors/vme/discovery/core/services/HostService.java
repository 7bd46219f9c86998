/*
 * Creates or refreshes the stored host under a cluster from one ServerDto, and lists the hosts of
 * a cluster. discover reattaches the cluster, looks the host up by cluster id and uuid, creates it
 * only when missing, copies identity, state and capacity figures with defaults for absent values,
 * marks it normal and saves it between two alerter log entries. Capacity values reported in bytes
 * are converted to megabytes on the way in.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.libs.vme.model.ServerDto;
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

@Service("VmeHostService")
public class HostService {

    /**
     * 1024 times 1024, i.e. 1048576 bytes per megabyte, used to convert the reported memory size.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmeDiscoveryDao dao;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(rollbackFor = {Throwable.class})
    public VmeHost discover(VmeCluster cluster, ServerDto server, DateTime timestamp) {

        cluster = gr.reattach(cluster);

        // Server uuid first, numeric id as fallback, matching the keying used for clouds and
        // clusters.
        String uuid = server.getUuid() != null ? server.getUuid() : String.valueOf(server.getId());

        VmeHost host = dao.findHost(cluster.getId(), uuid);
        if (host == null) {
            host = new VmeHost()
                .setCluster(cluster)
                .setUuid(uuid)
                .setAdded(timestamp);
        }

        // An absent maintenance flag means not in maintenance, while an absent enabled flag means
        // enabled; the SSH host is preferred as hostname with the server name as fallback.
        host.setName(server.getName())
            .setServerId(server.getId())
            .setStatus(server.getStatus())
            .setEnabled(null == server.getEnabled() || server.getEnabled())
            .setMaintenanceMode(Boolean.TRUE.equals(server.getMaintenanceMode()))
            .setHostname(server.getSshHost() != null ? server.getSshHost() : server.getName())
            .setCoreCount(server.getMaxCores() != null ? server.getMaxCores().intValue() : 0)
            .setSocketCount(server.getMaxSockets() != null ? server.getMaxSockets().intValue() : 0)
            .setMemorySize(server.getMaxMemory() != null ? (server.getMaxMemory().longValue() / BYTES_PER_MB) : 0L)
            .setUpdated(timestamp);

        host.setCondition(Hierarchical.CONDITION.NORMAL);

        alerter.l7info(
            Options.prefixedBy(cluster),
            "vme.services.host.start", host.getName(), server.toString()
        );

        // The saved instance replaces the local one before the end log and the return.
        host = gr.save(host);

        alerter.l7info(
            Options.prefixedBy(cluster),
            "vme.services.host.end", host.getName(), host.toString()
        );

        return host;
    }

    /** Returns hosts by given cluster */
    public List<VmeHost> getByCluster(VmeCluster cluster) throws VmeDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(
                VmeHost.class,
                Restriction.NAME_ASC_CI,
                new Object[]{"cluster", cluster}
            );
        } catch (Throwable t) {
            // Every failure of the lookup is wrapped in VmeDiscoveryServiceException.
            throw new VmeDiscoveryServiceException(t);
        }
    }

}
