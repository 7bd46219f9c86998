/*
 * Job-level action that refreshes the vCloud inventory items a job will write into: the target
 * virtual datacenters of its source objects and the target vApps of its job objects. Both VID sets
 * are collected first inside read closures on gr, then each datacenter and afterwards each vApp is
 * looked up and refreshed in turn. The run's stop flag is checked before every item. A failure on
 * one item is logged and the loop goes on, and even a failure while collecting is only logged, so
 * the action reports succeeded unless the run was stopped.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshEntitiesInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshEntitiesInfo extends AbstractJobAction implements SupportsMainRun {
    public final static String BEAN_NAME = "RefreshEntitiesInfo";
    @Autowired
    private VirtualDatacenterService virtualDatacenterService;
    @Autowired
    private VappService vappService;
    @Autowired
    private JobService jobService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return doRefresh(request.getContext());
    }

    private RunJobActionResponse doRefresh(JobRunContext jobRunContext) {
        // Errors from collecting the VIDs also land in the outer catch and still end in succeeded.
        try {

            //collect the target vdcs of the source objects and the target vapps of the job objects
            Collection<String> vdcVidList = collectVdcs(jobRunContext.getJob());
            // Both sets are built before any refresh starts, so the items visited are fixed before
            // refreshing begins.
            Collection<String> vappVidList = collectVapps(jobRunContext.getJob());

            //then refresh them
            for (final String vdcVid : vdcVidList) {
                // Checked before each datacenter; a stop returns stopped and leaves the remaining
                // datacenters and all vApps unrefreshed.
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                try {
                    VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.get(gr, vdcVid);
                    // A VID with no inventory item gives null and is skipped without logging.
                    if (vdc == null) {
                        continue;
                    }
                    virtualDatacenterService.refresh(vdc);
                } catch (Throwable t) {
                    alerter.error(t);

                    //just log the error and continue
                }
            }

            for (final String vappVid : vappVidList) {
                // Same stop check before each vApp.
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                try {
                    Vapp vapp = (Vapp) InventoryUtils.get(gr, vappVid);
                    if (vapp == null) {
                        continue;
                    }
                    vappService.refresh(vapp);
                } catch (Throwable t) {
                    alerter.error(t);

                    //just log the error and continue
                }
            }

        } catch (Throwable t) {
            alerter.error(t);

            //just log the error and continue
        }

        // Also reached after the outer catch, so only a stop changes this result.
        return RunJobActionResponse.succeeded();
    }

    /**
     * Returns a HashSet, so a datacenter targeted by several source objects is refreshed once; for
     * example source objects targeting A, A and B yield {A, B}.
     */
    private Collection<String> collectVdcs(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The job is reattached inside the read closure before its source objects are
                // loaded.
                Job job = gr.reattach(initialJob);

                Set<String> usedVdcs = new HashSet<>(5);

                List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);

                for (SourceObject so : sourceObjects) {
                    // Source objects without a target LU VID add nothing.
                    if (so.getTargetLuVid() != null) {
                        usedVdcs.add(so.getTargetLuVid());
                    }
                }

                return (T) usedVdcs;
            }
        });
    }

    private Collection<String> collectVapps(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);

                Set<String> usedVapps = new HashSet<>(5);

                for (JobObject jo : job.getObjects()) {
                    // Both null and empty target vApp VIDs are left out.
                    if (jo.getTargetVappVid() != null && !jo.getTargetVappVid().isEmpty()) {
                        usedVapps.add(jo.getTargetVappVid());
                    }
                }

                return (T) usedVapps;
            }
        });
    }

    /**
     * Fixed weight of 1, half the weight of DetectTransporterAvailability.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
