/*
 * Refreshes the recorded condition of a Hyper-V host. Outside production mode the host is set to
 * NORMAL without being contacted. Otherwise a RefreshContext is built holding the host's cluster,
 * its discovery item, a start time and a HypervService for the host. The physical host is then
 * fetched through that service and passed with the context to HostService.discover. If the fetch
 * fails, a condition derived from the error is stored instead; if discovery fails, the host is
 * marked INACCESSIBLE and the error is rethrown.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import static com.company.product.services.core.model.Hierarchical.CONDITION.NORMAL;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRefreshHostOperation")
public class RefreshHypervHostOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private HostService hostService;

    public void run(RefreshHypervHostRequest request) throws HypervDiscoveryServiceException {
        try {
            // Outside production mode no host is contacted, and the refresh always ends with the
            // host marked NORMAL.
            if (!VersionService.isProductionMode()) {
                markAs(gr.reattach(request.getHypervHost()), Hierarchical.CONDITION.NORMAL);
                return;
            }
            final RefreshContext context = gr.readAndReturn(new ExecuteAndReturnClosure() {
                public <T> T execute() throws Exception {
                    HypervHost hypervHost = gr.reattach(request.getHypervHost());
                    final HypervCluster hypervCluster = gr.reattach(hypervHost.getCluster());
                    final HypervDiscoveryItem discoveryItem = hypervHost.getDiscoveryItem();
                    // The start time is taken before the host is queried, so it is earlier than
                    // any discovery work that uses this context.
                    final DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    final HypervService hypervService = HypervUtils.createHypervService(gr, hypervHost);
                    return (T) new RefreshContext(discoveryItem, hypervCluster, null, hypervService, startTime);
                }
            });
            // The host is reattached here, outside the closure, and this instance is used when
            // storing a failure condition below.
            HypervHost hypervHost = gr.reattach(request.getHypervHost());
            Msvm_ComputerSystem physicalHost = null;
            CONDITION condition = null;
            try {
                // The condition is NORMAL only when getHost returns without throwing; any
                // Throwable is reported and mapped to a condition by resolveCondition.
                physicalHost = context.getHypervService().getHypervHostService().getHost();
                condition = NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                condition = HypervUtils.resolveCondition(t);
            }
            if (condition == NORMAL) {
                try {
                    final HostDiscoveryRequest hostDiscoveryRequest = new HostDiscoveryRequest().setComputerSystem(physicalHost).setRefreshContext(context);
                    hostService.discover(hostDiscoveryRequest);
                } catch (Throwable t) {
                    // This marks the host INACCESSIBLE before the error is wrapped, so a failed
                    // discovery still leaves a condition on record.
                    markAs(request.getHypervHost(), CONDITION.INACCESSIBLE);
                    throw new HypervDiscoveryServiceException(t);
                }
            } else {
                markAs(hypervHost, condition);
            }
        } catch (HypervDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            // Every other failure, including checked exceptions from markAs, leaves as a
            // HypervDiscoveryServiceException.
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Stores the given condition and stamps the update time with the current datetime, reattaching
     * the host inside the write closure.
     */
    private void markAs(final HypervHost hypervHost, final CONDITION condition) throws Exception {
        gr.write(() -> {
            final HypervHost hypervHostLocal = gr.reattach(hypervHost);
            hypervHostLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }

}
