/*
 * Answers read-only questions about transporter hosts and their links to VME hosts, and detaches
 * VME hosts from a transporter. Each method works inside a Spring transaction and first reattaches
 * or loads entities through the generic resolver. Any Throwable is wrapped in a checked exception:
 * VmeTransporterHostServiceException or TransporterHostServiceException, depending on the method.
 * The removal path saves the deployment info, then the transporter, and only then may ask
 * TransporterHostService to change the transporter's type.
 */
package com.company.product.hypervisors.vme.transporter.core;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.transporter.core.model.VmeDeploymentInfo;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmeTransporterHostService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmeTransporterHostDao vmeTransporterHostDao;
    @Autowired
    private TransporterHostService transporterHostService;

    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnVmeHost(VmeHost host) throws VmeTransporterHostServiceException {
        try {
            // A null id means no transporter is mapped to the host, and the method then returns
            // null instead of calling the resolver.
            final Long id = this.vmeTransporterHostDao.getTransporterIdByHostId(host.getId());
            return id == null ? null : this.gr.get(TransporterHost.class, id);
        } catch (final Throwable t) {
            // Catching Throwable means errors and runtime exceptions from the lookup also reach
            // callers as this checked exception.
            throw new VmeTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isLinkedToVmeHost(final TransporterHost th) throws VmeTransporterHostServiceException {
        try {
            // Reattaching binds the possibly detached entity to the current session, so its
            // deployment-info link can be read; a transporter counts as VME-linked exactly when
            // that link is set.
            return this.gr.reattach(th).getVmeDeploymentInfo() != null;
        } catch (Throwable t) {
            throw new VmeTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isAttachedToAnyHypervisor(final TransporterHost th) throws VmeTransporterHostServiceException {
        try {
            // Reads the flag from the reattached entity rather than from the caller's copy.
            return this.gr.reattach(th).isFromDeployment();
        } catch (Throwable t) {
            throw new VmeTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isUnattachedAndOfType(final TransporterHost th, TransporterHost.TYPE type) throws VmeTransporterHostServiceException {
        try {
            final TransporterHost current = this.gr.reattach(th);
            // True only when the transporter was not created by a deployment and its type equals
            // the given one; e.g. a GENERIC host with isFromDeployment false matches GENERIC.
            return !current.isFromDeployment() && type.equals(current.getType());
        } catch (Throwable t) {
            throw new VmeTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getVmeTransporters() throws TransporterHostServiceException {
        try {
            // Filters in the query: only transporters whose vmeDeploymentInfo is not null are
            // returned.
            final Filter filter = Filter.create(FilterCriterion.create("vmeDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
            return this.gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(VmeDiscoveryItem di) throws VmeTransporterHostServiceException {
        try {
            // Reattaching the discovery item lets sharesSameDiscoveryItem reach its associations
            // inside this transaction.
            di = this.gr.reattach(di);
            final List<TransporterHost> result = new ArrayList<>();
            // Matching is done in memory: every VME transporter is loaded and its hosts are
            // scanned one by one.
            final List<TransporterHost> allVmeTransporters = getVmeTransporters();
            for (TransporterHost th : allVmeTransporters) {
                final VmeDeploymentInfo deploymentInfo = th.getVmeDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getVmeHosts() != null) {
                    for (VmeHost vmeHost : deploymentInfo.getVmeHosts()) {
                        if (di.sharesSameDiscoveryItem(vmeHost.getDiscoveryItem())) {
                            result.add(th);
                            // One matching host is enough, and the break keeps a transporter from
                            // being added once per matching host.
                            break;
                        }
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new VmeTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<VmeHost> getVmeHosts(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = this.gr.reattach(th);
            // Forces the lazy host list to load before it is returned, so callers can read it
            // after the transaction ends.
            this.gr.initialize(th.getVmeDeploymentInfo().getVmeHosts());
            return th.getVmeDeploymentInfo().getVmeHosts();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Runs in a writable transaction, unlike the read-only queries above.
     */
    @Transactional
    public void removeVmeHostsFromDeploymentInfo(TransporterHost th, List<VmeHost> hosts) throws TransporterHostServiceException {
        try {
            final TransporterHost transporterHost = this.gr.reattach(th);
            final VmeDeploymentInfo deploymentInfo = transporterHost.getVmeDeploymentInfo();
            // Hosts are matched by id, so the caller may pass detached copies; ids not in the list
            // are ignored.
            deploymentInfo.removeVmeHosts(hosts);
            this.gr.save(deploymentInfo);

            // Checked after the removal, so hasHost is false once the last VME host is gone.
            final boolean hasHost = !deploymentInfo.getVmeHosts().isEmpty();
            final boolean hasHyperv = transporterHost.getHypervDeploymentInfo() != null;
            final boolean hasPhysical = transporterHost.getPhysicalDeploymentInfo() != null;
            final boolean hasOracleRman = transporterHost.getOracleRmanDeploymentInfo() != null;
            final boolean hasProxmox = transporterHost.getProxmoxDeploymentInfo() != null;
            // Any remaining VME, Hyper-V, physical, Oracle RMAN or Proxmox deployment counts as a
            // reference; e.g. a transporter with no VME hosts left but with a Proxmox deployment
            // info stays locked and keeps its type.
            final boolean hasReferencedItems = hasHost || hasHyperv || hasPhysical || hasOracleRman || hasProxmox;

            // a transporter still used by any deployment stays locked; otherwise it becomes a generic one
            transporterHost.setPreventModification(hasReferencedItems);
            if (!hasHost) {
                // Unlinking the empty deployment info drops the transporter from
                // getVmeTransporters and makes isLinkedToVmeHost false.
                transporterHost.setVmeDeploymentInfo(null);
            }
            this.gr.save(transporterHost);

            if (!hasReferencedItems) {
                // The type change comes after the save, and only when no deployment of any kind
                // still refers to the transporter.
                this.transporterHostService.changeType(transporterHost, TransporterHost.TYPE.GENERIC);
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
