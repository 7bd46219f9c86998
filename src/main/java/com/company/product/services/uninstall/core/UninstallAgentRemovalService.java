/*
 * Removes physical and Hyper-V transporter agents for every enabled local tenant plus master, and
 * tallies totals and removals in one shared result object. removeAgents loops over tenant ids and
 * runs the per-tenant helpers through runAsSystem with each id. The helpers list that tenant's
 * agents and pass each one to removeAgent, which sends a destroying, synchronous remove request.
 * Failures at every level are logged through the alerter and become a counted total without a
 * matching removal, so work continues with the next agent or tenant.
 */
package com.company.product.services.uninstall.core;

import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UninstallAgentRemovalService {

    @Autowired
    private TransporterService transporterService;
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Remove all physical and/or Hyper-V transporter agents across all enabled local tenants (including master).
     * The actual removal is delegated to {@link TransporterService#remove(RemoveTransporterRequest)}.
     *
     * @return result containing total and removed agent counts.
     */
    public UninstallAgentRemovalResult removeAgents(
            final boolean removePhysicalAgents,
            final boolean removeHypervAgents) {

        UninstallAgentRemovalResult result = new UninstallAgentRemovalResult();

        // With both flags false, no tenant lookup happens and the result holds no counts.
        if (!removePhysicalAgents && !removeHypervAgents) {
            return result;
        }

        // Only the map's keys are used, as tenant ids; the helpers never receive the id and rely
        // on the closure's run-as context to pick the tenant.
        Set<String> tenantIds = multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet();

        for (String tid : tenantIds) {
            try {
                // The anonymous closure captures the final flags and the shared result, so the
                // counts from every tenant add up in one object.
                new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        if (removePhysicalAgents) {
                            removePhysicalAgentsForCurrentTenant(result);
                        }
                        if (removeHypervAgents) {
                            removeHypervAgentsForCurrentTenant(result);
                        }
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                // Catching Throwable keeps one failing tenant from stopping the rest; counts that
                // tenant added before the failure stay, and one extra total per enabled kind is
                // added on top.
                alerter.error(t);
                // Leave a gap between removed and total, so the result is not reported as complete.
                if (removePhysicalAgents) {
                    result.addPhysicalTotal();
                }
                if (removeHypervAgents) {
                    result.addHypervTotal();
                }
            }
        }

        return result;
    }

    private void removePhysicalAgentsForCurrentTenant(UninstallAgentRemovalResult result) {
        List<TransporterHost> agents;
        try {
            // If listing fails, one unremoved agent is added to the total, so the agents that
            // could not be listed leave a gap and isComplete does not report true.
            agents = physicalTransporterHostService.getPhysicalTransporters();
        } catch (Throwable t) {
            alerter.error(t);
            result.addPhysicalTotal();
            return;
        }

        // Each agent counts toward the total before its removal is tried; for example, 3 agents
        // where the second removal fails give total 3 and removed 2.
        for (TransporterHost agent : agents) {
            result.addPhysicalTotal();
            if (removeAgent(agent)) {
                result.addPhysicalRemoved();
            }
        }
    }

    private void removeHypervAgentsForCurrentTenant(UninstallAgentRemovalResult result) {
        List<TransporterHost> agents;
        try {
            // A failed listing is handled the same way as for physical agents: one total, no
            // removal, then the next kind or tenant.
            agents = hypervTransporterHostService.getHypervTransporters();
        } catch (Throwable t) {
            alerter.error(t);
            result.addHypervTotal();
            return;
        }

        for (TransporterHost agent : agents) {
            result.addHypervTotal();
            if (removeAgent(agent)) {
                result.addHypervRemoved();
            }
        }
    }

    /**
     * Synchronously remove and destroy the given transporter.
     *
     * @return true if the removal request succeeded, false otherwise.
     */
    private boolean removeAgent(TransporterHost agent) {
        try {
            // setDestroy(true) asks for the transporter to be destroyed as well as removed.
            RemoveTransporterRequest request = new RemoveTransporterRequest()
                    .setInstance(agent)
                    .setDestroy(true);

            request.setSilent(true);
            // Async off makes the call synchronous, so the boolean this method returns reflects
            // the finished removal.
            request.setAsync(false);

            // True means only that remove returned without throwing; any Throwable is logged and
            // turns into false.
            transporterService.remove(request);
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

}
