/*
 * Runs the inventory-refresh step of an Office 365 backup job. It first gathers the distinct
 * inventory source items behind the job's objects and refreshes them through the discovery
 * service, unless skipping is allowed and recent. It then counts the licensed user units needed by
 * the job's selected sites against the licence. Inventory reads happen inside gr.readAndReturn
 * closures on a reattached job. Certificate expiry or invalidity raises a specific alarm and fails
 * the run; other errors in that phase are only logged. The result is failed, skipped, stopped or
 * succeeded.
 */
package com.company.product.hypervisors.office365.job.run.action.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError322;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError357;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError359;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component(Office365RefreshJobVirtualInfrastructure.BEAN_NAME)
@Scope("prototype")
public class Office365RefreshJobVirtualInfrastructure extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "Office365RefreshJobVirtualInfrastructure";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private LicensingService licensingService;

    /**
     * Age limit in days used to decide whether a refresh may be skipped.
     */
    private static final int DAYS_TO_FORCE_INFRASTRUCTURE_REFRESH = 7;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            Collection<SourceItem> sourceItems = collectUsedSourceItems(job);
            StopListener stopListener = createStopListener(jobRunContext);
            // Skipping needs both the service-wide setting and at least one item updated within
            // the last seven days. An item updated 3 days ago has updated+7 still in the future,
            // so skipping holds. If every item is older, or the collection is empty (anyMatch
            // gives false), the refresh is forced.
            boolean skipInfrastructureRefresh = jobService.shouldSkipInfrastructureRefresh();
            if (skipInfrastructureRefresh) {
                skipInfrastructureRefresh = sourceItems.stream().anyMatch(n -> n.getUpdated().plusDays(DAYS_TO_FORCE_INFRASTRUCTURE_REFRESH).isAfterNow());
            }

            // The licence check sits in this try even when the refresh is skipped, so it always
            // runs, and its failures go through the same certificate handling.
            try {
                if (!skipInfrastructureRefresh) {
                    hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(sourceItems, stopListener, job));
                }

                // Too few licences gives a failure marked as not retryable, after an alarm event
                // is raised.
                if (isExceedTotalAllocatedUsers(job)) {
                    BrandingResolver brandingResolver = new BrandingResolver();
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError322(job, brandingResolver));
                    return RunJobActionResponse.failed(Lang.get("office365.services.jobrunner.job.action.refresh.source.item.insufficient.licenses")).setCanRetry(false);
                }
            } catch (Exception e) {
                // The root cause is tested because the certificate error may arrive wrapped in
                // other exceptions.
                Throwable rootCause = Utils.getRootCause(e);
                if (Office365Utils.isCertificateExpiredException(rootCause)) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError357(job));
                    return RunJobActionResponse.failed(e);
                } else if (Office365Utils.isCertificateInvalidException(rootCause)) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError359(job));
                    return RunJobActionResponse.failed(e);
                }
                // Any other exception is logged, and control falls through to the skipped, stopped
                // or succeeded result below.
                alerter.error(e);
            }

            // Skipped is returned even though the licence check above has run.
            if (skipInfrastructureRefresh) {
                return RunJobActionResponse.skipped();
            }

            return jobRunContext.isStopped() ?
                    RunJobActionResponse.stopped() :
                    RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Checks if the licensed Office365 users are sufficient to back up all members of the selected sharepoints/teams.
     *
     * @param job Job
     * @return true when the number of used office365 user units exceeds the licensed ones
     */
    private boolean isExceedTotalAllocatedUsers(Job job) throws Exception {
        // With no selected sites, no licensing service call is made.
        Collection<SharePoint> sharePoints = collectSelectedSharePoints(job);
        if (sharePoints.isEmpty()) return false;

        ExtendedLicenseInfoResponse extendedLicenseInfoResponse = licensingService.getExtendedLicenseInfo();
        Integer totalAllocatedOffice365UserUnits = (Integer) extendedLicenseInfoResponse.getLicenseProperties().get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT);
        // A licence without a user-count property is treated as not exceeded.
        if (totalAllocatedOffice365UserUnits == null) {
            return false;
        }

        ResourceUsageDetailsResponse resourceUsageDetailsResponse = licensingService.getResourceUsageDetails(null, null);
        Collection<String> usedOffice365Users = resourceUsageDetailsResponse.getUsedOffice365Users();
        // A set, so a member of several selected sites is counted once, as far as identifiers
        // compare equal.
        Set<LicensedUnitIdentifier> sharePointMembersInJob = new HashSet<>();

        // Starts from the users already counted as used. With 10 used, 2 new members and 11
        // allocated, the count reaches 12 > 11 and gives true. A count equal to the allocation
        // gives false.
        int currentOffice365UserCount = usedOffice365Users.size();
        for (SharePoint sharePoint : sharePoints) {
            sharePointMembersInJob.addAll(sharePoint.getLicensedUnitIdentifiers());
        }

        for (LicensedUnitIdentifier member : sharePointMembersInJob) {
            // Membership is matched by the identifier's UUID string against the used-user strings.
            // Each miss adds one unit and logs the new member.
            if (!usedOffice365Users.contains(member.toUuid())) {
                currentOffice365UserCount++;
                alerter.l7info(Options.prefixedBy(new Identifiable[]{job}), "office365.services.jobrunner.job.action.refresh.source.new.member", member.toUuid());
            }
        }

        return currentOffice365UserCount > totalAllocatedOffice365UserUnits;
    }

    private Collection<SourceItem> collectUsedSourceItems(Job initialJob) throws Exception {
        // The closure runs under gr.readAndReturn and reattaches the job, so its objects can be
        // read inside that scope.
        return (Collection<SourceItem>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Map<String, SourceItem> sourceItemMap = new HashMap<>();
                Collection<JobObject> jobObjects = job.getObjects();
                for (JobObject jo : jobObjects) {
                    String sourceVid = jo.getSourceVid();
                    // Deduplicates by source vid. A vid that resolved to null is not stored, so it
                    // is looked up again for each later object that names it.
                    if (!sourceItemMap.containsKey(sourceVid)) {
                        SourceItem sourceItem = resolveSourceItem(sourceVid);
                        if (sourceItem != null) {
                            sourceItemMap.put(sourceVid, sourceItem);
                        }
                    }
                }

                return (T) sourceItemMap.values();
            }
        });
    }

    private Collection<SharePoint> collectSelectedSharePoints(Job initialJob) throws Exception {
        return (Collection<SharePoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Map<String, SharePoint> sharePointMap = new HashMap<>();
                Collection<JobObject> jobObjects = job.getObjects();
                for (JobObject jo : jobObjects) {
                    String sourceVid = jo.getSourceVid();
                    // Only objects whose source vid is a site type are considered. Within them,
                    // only normal component mappings are turned into SharePoint entries, each once
                    // per vid.
                    if (InventoryTypeService.isSite(sourceVid)) {
                        Collection<? extends ComponentMapping> componentMappings = jo.getComponentMappings();
                        for (ComponentMapping componentMapping : componentMappings) {
                            if (componentMapping.isNormal() && !sharePointMap.containsKey(componentMapping.getSourceVid())) {
                                SharePoint sharePoint = (SharePoint) InventoryUtils.get(gr, componentMapping.getSourceVid());
                                // Mappings with no inventory entry are skipped rather than stored
                                // as null.
                                if (sharePoint == null) continue;
                                sharePointMap.put(componentMapping.getSourceVid(), sharePoint);
                            }
                        }
                    }
                }

                return (T) sharePointMap.values();
            }
        });
    }

    private SourceItem resolveSourceItem(String sourceVid) {
        SourceItem sourceItem = null;
        // An invalid vid yields null, which collectUsedSourceItems drops.
        if (ValidationUtils.isValidVid(sourceVid)) {
            sourceItem = (SourceItem) InventoryUtils.get(gr, sourceVid);
        }

        return sourceItem;
    }

    private StopListener createStopListener(JobRunContext jobRunContext) {
        // Delegates to the run context on every call, so the discovery refresh sees a stop request
        // made while it is running.
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
    }

    /**
     * Fixed weight of one for this action.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * Reports this action as the inventory refresh step of the job process.
     */
    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.INVENTORY_REFRESH;
    }
}
