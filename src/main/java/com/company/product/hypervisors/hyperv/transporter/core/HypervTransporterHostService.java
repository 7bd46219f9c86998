package com.company.product.hypervisors.hyperv.transporter.core;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-side queries for the transporters deployed to Hyper-V hosts (those with a Hyper-V
 * deployment info). Every method wraps any failure in HypervTransporterHostServiceException.
 */
@Service
public class HypervTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The transporter deployed to the host, or null.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnHypervHost(HypervHost host) throws HypervTransporterHostServiceException {
        try {
            for (TransporterHost th : getHypervTransporters()) {
                if (servesHost(th.getHypervDeploymentInfo(), host)) {
                    return th;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }

    /**
     * The transporter on the host when it connects actively (direct connect), or null; such a
     * transporter is the only way to reach the host.
     */
    @Transactional(readOnly = true)
    public TransporterHost getActiveDirectConnectTransporterOnHost(HypervHost host) throws HypervTransporterHostServiceException {
        TransporterHost th = getTransporterOnHypervHost(host);
        return th != null && th.isActiveDirectConnect() ? th : null;
    }

    /**
     * The discovery item of the first host the transporter was deployed to, or null when it
     * serves no Hyper-V host.
     */
    @Transactional(readOnly = true)
    public HypervDiscoveryItem getFirstDiscoveryItem(TransporterHost transporterHost) throws HypervTransporterHostServiceException {
        try {
            HypervDeploymentInfo deploymentInfo = gr.reattach(transporterHost).getHypervDeploymentInfo();
            if (deploymentInfo == null || deploymentInfo.getHypervHosts() == null || deploymentInfo.getHypervHosts().isEmpty()) {
                return null;
            }
            return deploymentInfo.getHypervHosts().get(0).getDiscoveryItem();
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }

    /**
     * The hosts the transporter was deployed to, initialized; an empty list when it serves none.
     */
    @Transactional(readOnly = true)
    public List<HypervHost> getHypervHosts(TransporterHost transporterHost) throws HypervTransporterHostServiceException {
        try {
            TransporterHost local = gr.reattach(transporterHost);
            if (local.getHypervDeploymentInfo() == null || local.getHypervDeploymentInfo().getHypervHosts() == null) {
                return new ArrayList<>();
            }
            List<HypervHost> hosts = new ArrayList<>(local.getHypervDeploymentInfo().getHypervHosts());
            gr.initialize(hosts);
            return hosts;
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }

    /**
     * The transporters deployed to any host of the discovery item, each once.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(HypervDiscoveryItem di) throws HypervTransporterHostServiceException {
        try {
            HypervDiscoveryItem localDi = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<>();
            for (TransporterHost th : getHypervTransporters()) {
                HypervDeploymentInfo deploymentInfo = th.getHypervDeploymentInfo();
                if (deploymentInfo.getHypervHosts() != null
                        && deploymentInfo.getHypervHosts().stream().anyMatch(h -> localDi.sharesSameDiscoveryItem(h.getDiscoveryItem()))) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }

    public List<TransporterHost> getHypervTransporters() {
        Filter filter = Filter.create(FilterCriterion.create("hypervDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
        return gr.getList(TransporterHost.class, filter).getList();
    }

    private static boolean servesHost(HypervDeploymentInfo deploymentInfo, HypervHost host) {
        return deploymentInfo.getHypervHosts() != null
                && deploymentInfo.getHypervHosts().stream().anyMatch(h -> h.getId().equals(host.getId()));
    }
}
