/*
 * Creates the target storage folder and the target virtual disk paths on a Hyper-V host as one
 * site recovery action item, and records each created path's inventory vid on the source object or
 * on its component mapping. run resolves the target host and its discovery item and picks a
 * transporter through getCreatePathProxy. It then calls the discovery service once for the
 * object's storage path and once for each unskipped virtual-disk mapping. Any path failure raises
 * an alarm built from describe and ends the item: retryable when a proxy was set and the error is
 * a transporter connectivity failure, final otherwise.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventJoex46;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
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
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean a new instance.
 */
@Component("SiteRecoveryHypervActionObjectCreateTargetPaths")
@Scope("prototype")
public class CreateTargetPaths extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;

    /**
     * Paths are created in order, storage path first, and each result is saved at once, so when a
     * later path fails the vids already stored stay in place.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            Job job = request.getJobRunContext().getJob();
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // The host is looked up by the object's target LuVid, and every path below is created
            // on that host.
            HypervHost host = InventoryUtils.get(gr,actionObject.getTargetLuVid());
            // Inside gr.readAndReturn the host is reattached before its discovery item is read,
            // and the item is returned reattached for the create-path requests below.
            HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    HypervDiscoveryItem di = gr.reattach(host).getDiscoveryItem();
                    return (T) gr.reattach(di);
                }
            });
            // The proxy is chosen once and reused for every path; when it is null, no failure is
            // treated as a retryable connectivity loss.
            TransporterHost createPathProxy = getCreatePathProxy(request, di, host);
            // With no target storage path set, only the disk paths below are created.
            if (actionObject.getTargetStoragePath()!=null){
                // The normalized path is used both in the request and in the failure event, so the
                // alarm shows the same path that was requested.
                String targetPath = HypervUtils.normalizePath(actionObject.getTargetStoragePath());
                try {
                    CreatePathRequest createPathRequest = new CreatePathRequest(di,host,targetPath,createPathProxy);
                    CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                    // The vid stored on the object is built from the path the service returns, not
                    // from the requested one.
                    String storageVid = InventoryTypeService.toVid(response.getPath());
                    actionObject.setTargetStorageVid(storageVid);
                    gr.save(actionObject);
                } catch (Throwable t) {
                    alerter.error(t);
                    // A connectivity failure through a known proxy is reported as lost transporter
                    // connection and may be retried; any other error reports the failed path and
                    // allows no retry.
                    if (createPathProxy != null && HypervUtils.isTransporterConnectivityFailure(t)) {
                        alarm(new EventNovpn2(job,request.getActionItemContext().getSrcInfo(),createPathProxy,
                                describe(),new Throwable(Lang.get("notification.error119.text.reason")))
                                );
                        return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
                    }
                    EventJoex46 event = new EventJoex46(job,request.getActionItemContext().getSrcInfo(), targetPath,describe());
                    alarm(event);
                    return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
                }

            }
            // Mappings are handled one at a time, and the first failing disk ends the run, leaving
            // later mappings without a target vid.
            for (ComponentMapping cm:actionObject.getComponentMappings()){

                // Skipped mappings, and mappings whose source is not a virtual disk, get no path
                // created.
                if (!cm.isSkipped())
                    if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                        String targetPath = HypervUtils.normalizePath(cm.getTarget());
                        try {
                            CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath, createPathProxy);
                            CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                            String storageVid = InventoryTypeService.toVid(response.getPath());
                            // The vid is saved on the mapping itself, with one save per disk.
                            cm.setTargetVid(storageVid);
                            gr.save(cm);
                        } catch (Throwable t) {
                            alerter.error(t);
                            // Failures are split the same way as for the storage path above.
                            if (createPathProxy != null && HypervUtils.isTransporterConnectivityFailure(t)) {
                                alarm(new EventNovpn2(job, request.getActionItemContext().getSrcInfo(), createPathProxy,
                                        describe(), new Throwable(Lang.get("notification.error119.text.reason")))
                                );
                                return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
                            }
                            EventJoex46 event = new EventJoex46(job, request.getActionItemContext().getSrcInfo(), targetPath, describe());
                            alarm(event);
                            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
                        }

                    }
            }

            // Stop is checked only after every path is created, so a stop request does not
            // interrupt the loop, and the paths made so far stay saved.
            if (request.getJobRunContext().isStopped()) {
                return RunSiteRecoveryActionItemResponse.stopped();
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            // Errors outside the path calls, such as the host or discovery item lookup, raise no
            // event alarm and are never retried.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }


    /**
     * Job type descriptor for Hyper-V replication, passed to each failure event raised here.
     */
    public JobTypeDescriptor describe() {
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, CommonConstants.HvType.HYPERV);
    }

    /**
     * Picks the proxy in priority order: the transporter recorded in the action state by an
     * earlier select-and-lock step, then an active direct-connect transporter on the host itself,
     * then the proxy derived from the discovery item.
     */
    private TransporterHost getCreatePathProxy(RunSiteRecoveryActionItemRequest request, HypervDiscoveryItem di, HypervHost host) throws Exception {
        SelectAndLockTransportersResponse tlResult = request.getActionItemContext().getActionState(SelectAndLockTransportersResponse.class);
        // A missing select-and-lock result, or no proxy for its target transporter, falls through
        // to the host checks below.
        TransporterHost selectedTransporterProxy = tlResult == null ? null : HypervUtils.getProxyTransporterFromSelectedTransporter(gr, tlResult.getTargetTransporter());
        if (selectedTransporterProxy != null) {
            return selectedTransporterProxy;
        }
        TransporterHost onHostProxy = hypervTransporterHostService.getActiveDirectConnectTransporterOnHost(host);
        return onHostProxy != null ? onHostProxy : HypervUtils.getProxyTransporter(gr, di);
    }
    /**
     * Every event goes out as a job-execution error alarm.
     */
    public <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
