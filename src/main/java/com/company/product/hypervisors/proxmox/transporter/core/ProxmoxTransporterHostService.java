package com.company.product.hypervisors.proxmox.transporter.core;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-side queries for the transporters deployed to Proxmox hosts (those with a Proxmox
 * deployment info). Every method wraps any failure in ProxmoxTransporterHostServiceException.
 */
@Service
public class ProxmoxTransporterHostService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * The transporter deployed to the host, or null when the host has none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnProxmoxHost(ProxmoxHost host) throws ProxmoxTransporterHostServiceException {
        try {
            for (TransporterHost th : getProxmoxTransporters()) {
                if (servesHost(th.getProxmoxDeploymentInfo(), host)) {
                    return th;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * The id of the transporter deployed to the host, or null when the host has none.
     */
    @Transactional(readOnly = true)
    public Long getTransporterIdOnProxmoxHost(ProxmoxHost host) throws ProxmoxTransporterHostServiceException {
        final TransporterHost th = getTransporterOnProxmoxHost(host);
        return th == null ? null : th.getId();
    }

    /**
     * The discovery item of the first host the transporter was deployed to, or null when it
     * serves no Proxmox host.
     */
    @Transactional(readOnly = true)
    public ProxmoxDiscoveryItem getFirstDiscoveryItem(TransporterHost transporterHost) throws ProxmoxTransporterHostServiceException {
        try {
            final ProxmoxDeploymentInfo deploymentInfo = gr.reattach(transporterHost).getProxmoxDeploymentInfo();
            if (deploymentInfo == null || deploymentInfo.getProxmoxHosts() == null || deploymentInfo.getProxmoxHosts().isEmpty()) {
                return null;
            }
            return (ProxmoxDiscoveryItem) Hibernate.unproxy(deploymentInfo.getProxmoxHosts().get(0).getDiscoveryItem());
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * The hosts the transporter was deployed to, initialized; an empty list when it serves none.
     */
    @Transactional(readOnly = true)
    public List<ProxmoxHost> getProxmoxHosts(TransporterHost transporterHost) throws ProxmoxTransporterHostServiceException {
        try {
            TransporterHost local = gr.reattach(transporterHost);
            if (local.getProxmoxDeploymentInfo() == null || local.getProxmoxDeploymentInfo().getProxmoxHosts() == null) {
                return new ArrayList<>();
            }
            List<ProxmoxHost> hosts = new ArrayList<>(local.getProxmoxDeploymentInfo().getProxmoxHosts());
            gr.initialize(hosts);
            return hosts;
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * The transporters deployed to any host of the discovery item, each once.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(ProxmoxDiscoveryItem di) throws ProxmoxTransporterHostServiceException {
        try {
            final ProxmoxDiscoveryItem localDi = gr.reattach(di);
            final List<TransporterHost> result = new ArrayList<>();
            for (TransporterHost th : getProxmoxTransporters()) {
                final ProxmoxDeploymentInfo deploymentInfo = th.getProxmoxDeploymentInfo();
                if (deploymentInfo.getProxmoxHosts() != null
                        && deploymentInfo.getProxmoxHosts().stream().anyMatch(h -> localDi.sharesSameDiscoveryItem(h.getDiscoveryItem()))) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    /**
     * Drops the hosts from the transporter's Proxmox deployment info. A transporter left with no
     * deployment of any kind is unlocked and becomes a generic one; one still serving other
     * deployments stays locked.
     */
    @Transactional
    public void removeProxmoxHostsFromDeploymentInfo(TransporterHost th, List<ProxmoxHost> hosts) throws ProxmoxTransporterHostServiceException {
        try {
            final TransporterHost transporterHost = gr.reattach(th);
            final ProxmoxDeploymentInfo deploymentInfo = transporterHost.getProxmoxDeploymentInfo();
            deploymentInfo.removeProxmoxHosts(hosts);
            gr.save(deploymentInfo);

            final boolean hasHost = deploymentInfo.getProxmoxHosts() != null && !deploymentInfo.getProxmoxHosts().isEmpty();
            final boolean hasReferencedItems = hasHost
                    || transporterHost.getHypervDeploymentInfo() != null
                    || transporterHost.getPhysicalDeploymentInfo() != null
                    || transporterHost.getOracleRmanDeploymentInfo() != null
                    || transporterHost.getVmeDeploymentInfo() != null;

            transporterHost.setPreventModification(hasReferencedItems);
            if (!hasHost) {
                transporterHost.setProxmoxDeploymentInfo(null);
            }
            gr.save(transporterHost);

            if (!hasReferencedItems) {
                transporterHostService.changeType(transporterHost, TransporterHost.TYPE.GENERIC);
            }
        } catch (Throwable t) {
            throw new ProxmoxTransporterHostServiceException(t);
        }
    }

    private List<TransporterHost> getProxmoxTransporters() {
        final Filter filter = Filter.create(FilterCriterion.create("proxmoxDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
        return gr.getList(TransporterHost.class, filter).getList();
    }

    private static boolean servesHost(ProxmoxDeploymentInfo deploymentInfo, ProxmoxHost host) {
        return deploymentInfo != null && deploymentInfo.getProxmoxHosts() != null
                && deploymentInfo.getProxmoxHosts().stream().anyMatch(h -> h.getId().equals(host.getId()));
    }
}
