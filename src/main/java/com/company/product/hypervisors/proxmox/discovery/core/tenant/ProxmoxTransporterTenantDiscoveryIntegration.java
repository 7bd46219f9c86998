/*
 * Re-points the cluster reference of each Proxmox host in a transporter host's deployment info to
 * the cluster entity found by the old reference's masterTenantVid. The lookup runs inside a
 * RunAsClosure executed as system for the given tenant UUID, and getType marks this integration as
 * the PROXMOX variant.
 */
package com.company.product.hypervisors.proxmox.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * This class helps to set tenant.
 */
@Service
public class ProxmoxTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.PROXMOX;
    }

    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        new RunAsClosure() {

            public <T> T execute() {
                ProxmoxDeploymentInfo proxmoxDeploymentInfo = local.getProxmoxDeploymentInfo();
                // A null host list means there is nothing to relink, so the closure just returns.
                if (proxmoxDeploymentInfo.getProxmoxHosts() != null) {
                    for (ProxmoxHost host : proxmoxDeploymentInfo.getProxmoxHosts()) {
                        if (host.getCluster() != null) {
                            // Hosts without a cluster are skipped; otherwise the reference is
                            // replaced by whatever the attribute lookup on masterTenantVid
                            // returns.
                            host.setCluster(gr.getSingleByAttribute(ProxmoxCluster.class, null, "masterTenantVid", host.getCluster().getMasterTenantVid()));
                        }
                    }
                }

                // The closure produces no value; it is run only for its side effects on the hosts.
                return null;
            }
        }
                .runAsSystem(tenantUuid);
    }
}
