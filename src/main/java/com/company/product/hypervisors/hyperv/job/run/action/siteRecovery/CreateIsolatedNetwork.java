/*
 * Creates one isolated Hyper-V network on each host involved in a site-recovery action. A network
 * already recorded for a host in the test-cleanup info is reused. Each new network gets a random
 * name and a shared annotation, and it is recorded for cleanup as soon as it is created. Every
 * network is then handed, with the action, to analyzeAndWriteResult inside a write transaction. A
 * failure on one host is logged and the loop moves on, so only errors outside the loop produce a
 * failed response.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractCreateIsolatedNetwork;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hyper-V implementation for creating isolated networks in disaster recovery sandboxes
 *
 */
@Component("SiteRecoveryHypervCreateIsolatedNetwork")
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork
{
    /**
     * Creates the network on a host and returns its UUID.
     */
    @Autowired
    private NetworkService networkService;

    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception
    {
        try
        {
            final SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            final Set<String> hostVidSet = createHostSet(action);
            if (hostVidSet.isEmpty())
            {
                // No hosts means nothing to create, which counts as success.
                return RunSiteRecoveryActionResponse.succeeded();
            }
            // Stored in the inherited field before the loop, so base-class code sees the current
            // host set.
            this.hostVidSet = hostVidSet;

            // Built once and shared by every network created in this run.
            String annotation = Lang.get("hyperv.services.jobrunner.jo.action.create.isolated.network.annotation",
                BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

            for (final String hostVid : hostVidSet)
            {
                try
                {
                    String networkUuid = request.getJobRunContext().getSiteRecoveryTestCleanupInfo().getIsolatedNetwork(hostVid);
                    // Reusing a recorded network keeps reruns from creating a second network on
                    // the same host.
                    if (networkUuid == null)
                    {
                        // A random UUID with hyphens removed has 32 hex characters; dropping the
                        // first two leaves a 30-character name.
                        String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);
                        CreateNetworkRequest createRequest = new CreateNetworkRequest()
                                .setNetworkName(networkName)
                                .setDescription(annotation)
                                .setHost((HypervHost) InventoryUtils.get(gr, hostVid));

                        networkUuid = networkService.createNetwork(createRequest);

                        // Recorded right after creation, so cleanup knows about the network even
                        // if writing the result later fails.
                        request.getJobRunContext().getSiteRecoveryTestCleanupInfo().accountIsolatedNetwork(hostVid, networkUuid);
                    }

                    // Effectively final copy so the lambda can capture it.
                    final String finalNetworkUuid = networkUuid;
                    gr.write(() -> analyzeAndWriteResult(action, finalNetworkUuid, hostVid));
                }
                catch (Throwable t)
                {
                    // Catches Throwable per host, so one host's failure does not stop the others.
                    alerter.error(t);
                }
            }
            return RunSiteRecoveryActionResponse.succeeded();
        }
        catch (Exception e)
        {
            alerter.error(e);
            return RunSiteRecoveryActionResponse.failed(e);
        }
    }

    @Override
    protected String getOriginalHostVid(VirtualMachine replicaVm)
    {
        // Only a Hyper-V VM with original info yields its original host vid; every other case
        // returns null.
        if (replicaVm instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm && vm.getOriginalInfo() != null)
        {
            return vm.getOriginalInfo().getLuVid();
        }
        return null;
    }
}
