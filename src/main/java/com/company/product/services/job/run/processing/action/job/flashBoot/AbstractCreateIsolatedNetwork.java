package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.NetworkUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Creates, on each target host of a flash boot job, the isolated network that the booted VMs are
 * connected to: for the VMs whose network adapters are mapped to the isolated network, either by
 * the job or because malware was found in their backup. The identifier of the network created on a
 * host is written in the runtime info of the job's objects targeting that host, where the recovery
 * mapping of their network adapters reads it; the post run clears it again.
 */
public abstract class AbstractCreateIsolatedNetwork extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    /**
     * True when the scan of the backups before recovery redirected a network adapter of an object
     * of the job to the isolated network, as it does for the objects found infected.
     */
    protected boolean createIsolatedNetworkForMalwareDetected(Job job) throws Exception {
        Boolean detected = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                for (SourceObject sourceObject : jobService.getSourceObjects(gr.reattach(job))) {
                    for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
                        if (InventoryTypeService.isVirtualNic(mapping.getSourceVid()) && NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) {
                            return (T) Boolean.TRUE;
                        }
                    }
                }
                return (T) Boolean.FALSE;
            }
        });
        return Boolean.TRUE.equals(detected);
    }

    /**
     * The target hosts of the job's objects that have a network adapter mapped to the isolated
     * network, each once, in the order of the objects.
     */
    protected Set<String> createHostList(Job job) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Set<String> hostVids = new LinkedHashSet<>();
                for (SourceObject sourceObject : jobService.getSourceObjects(gr.reattach(job))) {
                    if (sourceObject.getTargetLuVid() != null && isConnectedToIsolatedNetwork(sourceObject)) {
                        hostVids.add(sourceObject.getTargetLuVid());
                    }
                }
                return (T) hostVids;
            }
        });
    }

    /**
     * Writes the network identifier in the runtime info of the job's objects that target the given host and are
     * connected to the isolated network; a null identifier clears it. Runs inside a write.
     */
    protected void analyzeAndWriteResult(Job job, String networkIdentifier, String targetLuVid) {
        for (SourceObject sourceObject : jobService.getSourceObjects(gr.reattach(job))) {
            if (targetLuVid.equals(sourceObject.getTargetLuVid()) && isConnectedToIsolatedNetwork(sourceObject)) {
                gr.save(sourceObject.getJobObjectRuntimeInfo().setIsolatedNetworkIdentifier(networkIdentifier));
            }
        }
    }

    private static boolean isConnectedToIsolatedNetwork(SourceObject sourceObject) {
        for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(mapping.getSourceVid())
                    && (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid()) || NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the network identifiers written by the main run. A failure on one host is only logged.
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            for (String hostVid : createHostList(job)) {
                try {
                    gr.write(() -> analyzeAndWriteResult(job, null, hostVid));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
