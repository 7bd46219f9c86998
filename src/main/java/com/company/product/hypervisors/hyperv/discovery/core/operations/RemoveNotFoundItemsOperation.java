package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes inventory records of Hyper-V items no longer found, in the order VMs, networks, paths,
 * hosts, cluster. Each type runs in its own try block, so a failure in one type is logged and the
 * later types still run.
 */
@Component("HypervRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;
    @Autowired
    private TransporterService transporterService;

    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> removeIdsByLabel)
            throws HypervDiscoveryServiceException {
        try {
            Set<Long> idList;

            // Virtual Machines, each with the transporter deployed inside it
            idList = removeIdsByLabel.get(HypervConstants.TYPE.HYPERV_VM);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
                try {
                    for (Long id : idList) {
                        VirtualMachine target = gr.get(VirtualMachine.class, id);
                        TransporterHost th = transporterService.getByVmVid(InventoryTypeService.toVid(target));
                        if (th != null) {
                            RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest()
                                    .setInstance(th)
                                    .setDestroy(false);
                            removeTransporterRequest.setAsync(false);
                            transporterService.remove(removeTransporterRequest);
                        }
                    }
                    gr.remove(VirtualMachine.class, idList);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Networks
            idList = removeIdsByLabel.get(HypervConstants.TYPE.HYPERV_NETWORK);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
                try {
                    gr.remove(Network.class, idList);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Paths
            idList = removeIdsByLabel.get(HypervConstants.TYPE.HYPERV_PATH);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
                try {
                    gr.remove(Path.class, idList);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Hosts: the transporter on a host is removed when nothing else needs it, otherwise
            // the host only leaves its deployment info.
            idList = removeIdsByLabel.get(HypervConstants.TYPE.HYPERV_HOST);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
                for (Long hostId : idList) {
                    HypervHost host = gr.get(HypervHost.class, hostId);
                    if (host == null) {
                        continue;
                    }
                    TransporterHost th = hypervTransporterHostService.getTransporterOnHypervHost(host);
                    boolean shouldRemoveTransporter = false;
                    if (th != null) {
                        OperationCheckResponse canRemoveResponse = transporterService.canRemove(
                                new CanRemoveTransporterRequest()
                                        .setTransporterHost(th)
                                        .setSkippedVidList(CollectionUtils.arl(InventoryTypeService.toVid(host))));
                        shouldRemoveTransporter = canRemoveResponse.isCanProceed();
                    }
                    try {
                        if (th != null && shouldRemoveTransporter) {
                            alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.host.transporter.remove", host.getName());
                            RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
                            request.setAsync(false);
                            transporterService.remove(request);
                        } else if (th != null) {
                            alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.host.transporter.keep", host.getName());
                            HypervDeploymentInfo deploymentInfo = th.getHypervDeploymentInfo();
                            if (deploymentInfo != null && deploymentInfo.getHypervHosts() != null) {
                                deploymentInfo.getHypervHosts().removeIf(h -> h.getId().equals(hostId));
                                gr.save(deploymentInfo);
                            }
                        }
                        alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.host.remove", host.getName());
                        gr.remove(host);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }

            // Cluster
            idList = removeIdsByLabel.get(HypervConstants.TYPE.HYPERV_CLUSTER);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(di), "hyperv.services.discovery.ict.about.to.remove", idList.toString());
                try {
                    gr.remove(HypervCluster.class, idList);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
