/*
 * Runs a site recovery step that checks whether VMware transporters are available for source
 * objects chosen by subclasses through getSourceObjects. run first records transporter IDs to
 * exclude, but only for planned, non-test failovers that power off source VMs. It then either
 * stores a deferred-detection state or asks the selection service to detect transporters and
 * stores that response in the action run context. The result is stopped, failed or succeeded, and
 * failures are marked retryable for selection problems or when no transporter is available.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

abstract class AbstractDetectTransporterAvailability extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun
{
    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;
    @Autowired
    protected JobService jobService;

    @Override
    public RunSiteRecoveryActionResponse run( RunSiteRecoveryActionRequest request ) throws Exception
    {
        try
        {
            Job job = gr.reattach( request.getJobRunContext().getJob() );
            SiteRecoveryAction action = gr.reattach( request.getSiteRecoveryActionWithDetails() );

            // Exclusions are resolved before the deferral check, so the excluded IDs are set in
            // the action run context on both branches; it receives the request's action, not the
            // reattached one.
            resolveSourceVmTransporterExclusion( request, request.getSiteRecoveryActionWithDetails() );

            // Check if automatic detection is required on the Job Start, otherwise make it deferred
            if ( action.getOptions() != null && !jobService.isAutomaticDetectionRequiredOnJobStart( job.getType(), action.getOptions() ) )
            {
                // Reached only when options exist and the job service says start-time detection is
                // not needed; null options always fall through to immediate detection.
                alerter.l7info(
                        Options.prefixedBy( job ),
                        "vmware.services.jobrunner.job.action.transporter.deferred.detection" );
                // A deferred state is stored in place of a real detection result, and the step
                // then reports success below.
                request.getActionRunContext().addActionState( TransporterDetectionResponse.deferredDetection() );
            }
            else
            {
                // getSourceObjects may run twice per run, once here and once while resolving
                // exclusions.
                List<? extends SourceObject> sourceObjects = getSourceObjects( request );

                TransporterDetectionResponse detectionResponse =
                        vmwareTransporterSelectionService.detectTransporters( (DetectTransportersRequest)new DetectTransportersRequest().setJob( job ).setSiteRecoveryAction( request.getSiteRecoveryActionWithDetails() ).setHvType( CommonConstants.HvType.VMWARE )
                                .setActivity( request.getActionRunContext().getActivity() ).setSourceObjects( sourceObjects ).setStopListener( createStopListener( request ) ) );

                request.getActionRunContext().addActionState( detectionResponse );

                // Stopping is checked before availability, so a stopped detection reports stopped
                // rather than a failure; the response is already stored in the context either way.
                if ( detectionResponse.isStopped() )
                {
                    return RunSiteRecoveryActionResponse.stopped();
                }
                if ( !detectionResponse.hasAvailableTransporters() )
                {
                    // No available transporter is treated as a retryable failure with a localized
                    // message key.
                    return RunSiteRecoveryActionResponse.failed(
                            Lang.toKey( "vmware.services.jobrunner.job.action.transporter" ) ).setCanRetry( true );
                }
            }
            return RunSiteRecoveryActionResponse.succeeded();
        }
        catch ( final TransporterSelectionException t )
        {
            alerter.error( t );
            // Selection errors stay retryable, unlike the general catch below.
            return RunSiteRecoveryActionResponse.failed( t ).setCanRetry( true );
        }
        catch ( final Throwable t )
        {
            alerter.error( t );
            // Any other Throwable, including the reattach calls and the service, fails the step
            // without retry.
            return RunSiteRecoveryActionResponse.failed( t );
        }
    }

    /**
     * Supplies the source objects used both for collecting excluded transporter IDs and for
     * detection.
     */
    abstract List<? extends SourceObject> getSourceObjects( RunSiteRecoveryActionRequest request );

    private void resolveSourceVmTransporterExclusion( RunSiteRecoveryActionRequest request, SiteRecoveryAction action ) throws TransporterSelectionException
    {
        // The job execution is loaded by ID from the run context to read its failover flags.
        JobExecution jobExecution = gr.get( JobExecution.class, request.getJobRunContext().getJobExecutionId() );
        if ( !isSourceVmTransporterExclusionEnabled( jobExecution, action ) )
        {
            return;
        }
        // The service collects transporter IDs found on the source VMs, which the context then
        // marks as excluded from automatic selection.
        Set<Long> excludedTransporterIds = vmwareTransporterSelectionService.collectExcludedTransporterIdsOnSourceVms( getSourceObjects( request ) );
        request.getActionRunContext().setExcludedAutomaticTransporterIds( excludedTransporterIds );
    }

    static boolean isSourceVmTransporterExclusionEnabled( JobExecution jobExecution, SiteRecoveryAction action )
    {
        // True only when all three hold, e.g. planned failover, not a test, and
        // power-off-source-VM set gives true; any test site recovery gives false.
        return jobExecution.isPlannedFailover() && !jobExecution.isTestSiteRecovery()
                && SiteRecoveryActionUtils.isPowerOffSourceVm( action );
    }
}
