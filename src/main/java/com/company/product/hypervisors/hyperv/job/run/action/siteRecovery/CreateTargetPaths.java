/*
 * Creates the storage folders that a replication job object needs on its target Hyper-V host and
 * records the created locations as inventory vids. run reattaches the job object, loads its target
 * host and that host's discovery item, and picks one transporter proxy for all path requests. It
 * then creates the job object's target storage path, if one is set, followed by the target path of
 * each non-skipped virtual-disk mapping, saving the resulting vid after each success. The first
 * failing path ends the run with an alarm, and a stop request is checked only after all paths are
 * done.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventJoex46;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Run action item action for creating Hyper-V path on storage for replication jobs.
 *
 */
@Component("SiteRecoveryHypervCreateTargetPaths")
@Scope("prototype")
public class CreateTargetPaths extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun
{
    /**
     * Used only by describe to build the job type descriptor passed into every alarm event here.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Performs each createPath call; the path in its response is turned into the vid that gets
     * saved.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    /**
     * Consulted in getCreatePathProxy for an active direct-connect transporter on the target host.
     */
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request)
    {
        try
        {
            Job job = request.getJobRunContext().getJob();
            // Reattached before its fields are read and before it is later saved through gr.
            JobObject replicationJobObject = gr.reattach(
                request.getActionItemContext().getReplicationJobObject());

            HypervHost host = (HypervHost) InventoryUtils.get(gr, replicationJobObject.getTargetLuVid());

            // The discovery item is read through the reattached host inside a read closure and
            // reattached again before it is returned for use by createPath and getCreatePathProxy.
            HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure()
            {

                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception
                {
                    HypervDiscoveryItem innerDi =
                        gr.reattach(host).getDiscoveryItem();
                    return (T) gr.reattach(innerDi);
                }
            });

            // Chosen once, so the job object path and every disk path go through the same
            // transporter.
            TransporterHost createPathProxy = getCreatePathProxy(request, di, host);

            // Create the target storage path of the job object
            if (replicationJobObject.getTargetStoragePath() != null)
            {
                // Reached only when a target storage path is set; a null path skips straight to
                // the disk mappings.
                String targetPath = HypervUtils.normalizePath(replicationJobObject.getTargetStoragePath());
                try
                {
                    CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath, createPathProxy);
                    CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                    String storageVid = InventoryTypeService.toVid(response.getPath());
                    // The created path becomes both the target and the current target storage vid,
                    // and the job object is saved at once, so this path stays recorded even if a
                    // later disk path fails.
                    replicationJobObject.setTargetStorageVid(storageVid).setTargetStorageCurrentVid(storageVid);
                    gr.save(replicationJobObject);
                } catch (Throwable t)
                {
                    alerter.error(t);

                    // A connectivity failure through a chosen proxy raises EventNovpn2 and returns
                    // a retryable failure; any other error, or any error when createPathProxy is
                    // null, raises EventJoex46 naming the path and returns a non-retryable
                    // failure. For example, a connectivity failure with no proxy is not retryable.
                    if (createPathProxy != null && HypervUtils.isTransporterConnectivityFailure(t))
                    {
                        alarm(new EventNovpn2(job, request.getActionItemContext().getSrcInfo(), createPathProxy,
                            describe(job), new Throwable(Lang.get("notification.error119.text.reason"))));
                        return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
                    }

                    EventJoex46 event = new EventJoex46(job,
                        request.getActionItemContext().getSrcInfo(), targetPath, describe(job));
                    alarm(event);

                    return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
                }
            }

            // Create the target paths of the mapped virtual disks
            for (ComponentMapping cm : replicationJobObject.getComponentMappings())
            {
                // Only mappings that are not skipped and whose source vid is a virtual disk get a
                // path; other mappings keep their target vids unchanged.
                if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid()))
                {
                    String targetPath = HypervUtils.normalizePath(cm.getTarget());
                    try
                    {
                        CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath, createPathProxy);
                        CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                        String storageVid = InventoryTypeService.toVid(response.getPath());
                        // Recorded and saved per mapping, so mappings handled before a later
                        // failure stay updated.
                        cm.setTargetVid(storageVid).setTargetCurrentVid(storageVid);
                        gr.save(cm);
                    } catch (Throwable t)
                    {
                        alerter.error(t);

                        // Same retry rule as for the job object path above.
                        if (createPathProxy != null && HypervUtils.isTransporterConnectivityFailure(t))
                        {
                            alarm(new EventNovpn2(job, request.getActionItemContext().getSrcInfo(), createPathProxy,
                                describe(job), new Throwable(Lang.get("notification.error119.text.reason"))));
                            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
                        }

                        EventJoex46 event = new EventJoex46(job,
                            request.getActionItemContext().getSrcInfo(), targetPath, describe(job));
                        alarm(event);

                        return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
                    }
                }
            }

            // Stop is checked only once all paths exist, so it never cuts the loop short; it
            // changes only the returned status.
            if (request.getJobRunContext().isStopped())
            {
                return RunSiteRecoveryActionItemResponse.stopped();
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t)
        {
            // Failures outside the per-path handlers, such as the host or discovery item lookup or
            // proxy selection, are logged without an alarm and are not retryable.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    public JobTypeDescriptor describe(Job job)
    {
        // Describes replication activity for the job's hypervisor type; the result is passed into
        // every alarm raised by run.
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, job.getHvType());
    }

    /**
     * Returns the first transporter found in priority order: the proxy of the target transporter
     * already selected and locked for this action item, then an active direct-connect transporter
     * on the target host, then the proxy transporter of the discovery item. The first option is
     * skipped when no SelectAndLockTransportersResponse is stored in the action state.
     */
    @SuppressWarnings("unchecked")
    private TransporterHost getCreatePathProxy(RunSiteRecoveryActionItemRequest request, HypervDiscoveryItem di, HypervHost host)
        throws Exception
    {
        // methods to leverage when determining the transporter to be used for creating path
        // 1. check if the action item context already contains a selected target transporter
        SelectAndLockTransportersResponse tlResult = request.getActionItemContext().getActionState(SelectAndLockTransportersResponse.class);
        TransporterHost selectedTransporterProxy = tlResult == null ? null : HypervUtils.
            getProxyTransporterFromSelectedTransporter(gr, tlResult.getTargetTransporter());
        if (selectedTransporterProxy != null)
        {
            return selectedTransporterProxy;
        }
        //2. check if there's an active transporter deployed directly on the target host
        TransporterHost onHostProxy = hypervTransporterHostService.getActiveDirectConnectTransporterOnHost(host);

        // 3. otherwise use the proxy transporter of the discovery item
        return onHostProxy != null ? onHostProxy : HypervUtils.getProxyTransporter(gr, di);


    }

    /**
     * <p> Raises an error alarm for the given job event.
     *
     * @param event
     */
    public <T extends BasicEvent & JobAware> void alarm(T event)
    {
        // Every alarm raised by run goes through here as an error under the job execution source.
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
