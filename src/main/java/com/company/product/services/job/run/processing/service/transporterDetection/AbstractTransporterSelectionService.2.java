package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ValidateTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for picking and locking source and target transporters for one source object. Subclasses
 * supply the host parents and the proxy transporter for a host.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService
{
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter        alerter;
    @Autowired
    protected GenericResolver gr;

    @Autowired
    private BackupService     backupService;

    /**
     * Result of removing excluded automatic transporters from the source and target candidate
     * maps. hasEmptied is true if either side lost its last candidate.
     */
    static final class ExclusionOutcome
    {
        private final boolean removed;
        private final boolean sourceEmptied;
        private final boolean targetEmptied;

        ExclusionOutcome( boolean removed, boolean sourceEmptied, boolean targetEmptied )
        {
            this.removed = removed;
            this.sourceEmptied = sourceEmptied;
            this.targetEmptied = targetEmptied;
        }

        boolean isRemoved()
        {
            return removed;
        }

        boolean isSourceEmptied()
        {
            return sourceEmptied;
        }

        boolean isTargetEmptied()
        {
            return targetEmptied;
        }

        boolean hasEmptied()
        {
            return sourceEmptied || targetEmptied;
        }
    }

    private List<TransporterHost> getRepositoryTransporters( BackupRepository br ) throws BackupServiceException
    {
        List<TransporterHost> transporterHosts = new ArrayList<>();
        if ( br.isFederatedRepository() && !br.isFiJobRepository() )
        {
            List<BackupRepository> members = backupService.getAllFederatedRepositoryMember( br );
            List<Long> addedTransporterIds = new ArrayList<>();
            for ( BackupRepository member : members )
            {
                if ( member.getTransporterHost() != null && !addedTransporterIds.contains( member.getTransporterHost().getId() ) )
                {
                    addedTransporterIds.add( member.getTransporterHost().getId() );
                    transporterHosts.add( member.getTransporterHost() );
                }
            }
        }
        else
        {
            transporterHosts.add( br.getTransporterHost() );
        }
        return transporterHosts;
    }

    protected abstract Identifiable[] getHostParents( VirtualHost host ) throws TransporterSelectionException;

    protected abstract TransporterHost resolveProxyTransporter( VirtualHost host ) throws TransporterSelectionException;

    private void addHost( VirtualHost host, Map<String, HostInfo> hostnameToHostInfo, Map<String, List<VirtualHost>> hostnameToHosts,
                          Map<String, VirtualHost> vidToHost, Map<Long, List<SourceObject>> hostToSourceObjects, SourceObject sourceObject,
                          boolean useRemoteHostnameResolution ) throws Exception
    {

        host = (VirtualHost) gr.reattach( host );
        String hostVid = InventoryTypeService.toVid( host );

        if ( !vidToHost.containsKey( hostVid ) )
        {
            String[] allAddresses = getHostAddresses( host );
            Integer connectionPort = getConnectionPort( host );

            alerter.l7info( "services.transporter.selection.host.candidate2",
                            new Object[]
            { host.getName(), Arrays.toString( allAddresses ) } );

            for ( String address : allAddresses )
            {
                if ( !hostnameToHostInfo.containsKey( address ) )
                {
                    hostnameToHostInfo.put( address,
                                            new HostInfo( host.getName(), address, connectionPort, useRemoteHostnameResolution,
                                                          PluginDtoHelperService.toPluginType( resolveProxyTransporter( host ) ) ) );

                    List<VirtualHost> hosts = new ArrayList<>();
                    hosts.add( host );
                    hostnameToHosts.put( address, hosts );
                }
                else
                {
                    hostnameToHosts.get( address ).add( host );
                }
            }

            vidToHost.put( hostVid, host );

            if ( hostToSourceObjects.containsKey( host.getId() ) )
            {
                if ( !hostToSourceObjects.get( host.getId() ).contains( sourceObject ) )
                {
                    hostToSourceObjects.get( host.getId() ).add( sourceObject );
                }
            }
            else
            {
                hostToSourceObjects.put( host.getId(), CollectionUtils.arl( sourceObject ) );
            }
        }
    }

    public TransporterHost getManuallyConfiguredTargetTransporter( SourceObject sourceObject, JobOptions options )
    {
        // Uses the stored target LU vid, never the current one.
        return getManuallyConfiguredTargetTransporter( sourceObject, options, false );
    }

    /**
     * When asked to, the target's current LU vid is preferred over the stored one, but only if it
     * is set. Any throwable is logged and gives null, so a null result covers both "nothing
     * configured" and a failure.
     */
    public TransporterHost getManuallyConfiguredTargetTransporter( SourceObject sourceObject, JobOptions options, boolean useCurrentTargetLu )
    {
        try
        {
            String targetLuVid = sourceObject.getTargetLuVid();
            if ( useCurrentTargetLu && sourceObject.getTargetLuCurrentVid() != null )
            {
                targetLuVid = sourceObject.getTargetLuCurrentVid();
            }

            String targetVid = sourceObject.getTargetVid();

            Identifiable targetLuObject = (Identifiable) InventoryUtils.get( gr, targetLuVid );
            Identifiable targetObject = (Identifiable) InventoryUtils.get( gr, targetVid );

            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping( targetLuObject, targetObject );

            return getManuallyConfiguredTransporter( options, targetLuObjectsManuallyConfigured, false );
        }
        catch ( Throwable t )
        {
            alerter.error( t );
            return null;
        }
    }

    /**
     * Picks and locks the source and target transporters for one source object. Any failure
     * returns a failed response rather than throwing.
     */
    public SelectAndLockTransportersResponse selectAndLockTransporters( SelectAndLockTransportersRequest request )
    {
        SourceObject sourceObject = null;
        Job job = null;

        try
        {
            sourceObject = (SourceObject) gr.reattach( request.getSourceObject() );
            job = (Job) gr.reattach( request.getJob() );

            JobOptions options = request.getOptions();

            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryAction();

            boolean useSingleTransporterWithSAN = getUseSingleTransporterWithSAN( options );

            SourceObjectInfo srcInfo = request.getSrcInfo();

            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();

            String sourceVid = sourceObject.getSourceVid();
            String targetLuVid = sourceObject.getTargetLuVid();
            String targetVid = sourceObject.getTargetVid();

            alerter.l7info( "services.transporter.selection.vm.start", new Object[] {} );

            Identifiable sourceVm = (Identifiable) InventoryUtils.getExisting( gr, sourceVid );
            Identifiable targetLuObject = (Identifiable) InventoryUtils.get( gr, targetLuVid );
            Identifiable targetObject = (Identifiable) InventoryUtils.get( gr, targetVid );

            DetectFixedTransportersResponse detectResponse = detectFixedTransporters( job, siteRecoveryAction, jobType, hvType, activity,
                                                                                      sourceObject, request.getSourceCartridge(),
                                                                                      request.getSourceCartridgeTransporter(),
                                                                                      request.getTargetStorageVid() );

            if ( detectResponse.isFailed() )
            {
                return SelectAndLockTransportersResponse.fail( false );
            }

            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
            TransporterHost proxyTransporterHost = detectResponse.getProxyTransporterHost();
            TransporterHost proxyTargetTransporterHost = detectResponse.getProxyTargetTransporterHost();

            // With a single transporter over SAN, the source is forced to the target. Validation,
            // candidate search and liveness checks are all skipped, and load is assigned directly.
            // This path hands the source object to load assignment, while the final path hands
            // over the source VM.
            if ( useSingleTransporterWithSAN )
            {
                sTransporterHost = tTransporterHost;
                alerter.l7info( "services.transporter.selection.vm.found6", new Object[] { tTransporterHost.toString() } );

                return assignTransporterLoad( job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                                              request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(),
                                              sTransporterHost, tTransporterHost );
            }

            boolean sTransporterFixed = detectResponse.issTransporterFixed();
            boolean tTransporterFixed = detectResponse.istTransporterFixed();

            boolean isTargetTransporterSame = detectResponse.isTargetTransporterSame();

            boolean useRemoteHostnameResolution = getUseRemoteHostnameResolutionForHosts();

            // When both sides are fixed, only the manual validation decides. No candidate maps are
            // computed, and a failed validation raises a transporter-to-transporter alarm.
            if ( sTransporterFixed && tTransporterFixed )
            {
                boolean validateSuccess = validateManualTransporters( job, hvType, sourceVm, sTransporterHost, tTransporterHost,
                                                                      proxyTransporterHost, proxyTargetTransporterHost, null, null,
                                                                      sourceObject, useRemoteHostnameResolution );

                if ( validateSuccess )
                {
                    return assignTransporterLoad( job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                                                  request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(),
                                                  sTransporterHost, tTransporterHost );
                }
                else
                {
                    generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, CollectionUtils.arl( sTransporterHost ),
                                                                       CollectionUtils.arl( tTransporterHost ), activity, hvType );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }

            Identifiable[] sourceLuObjects = getSourceLuObjects( sourceVm );
            Identifiable[] targetLuObjects = getTargetLuObjects( targetLuObject );
            Identifiable[] targetLuObjectsManuallyConfigured = getTargetLuObjectsForTransporterMapping( targetLuObject, targetObject );

            VirtualHost sourceHost = getSourceHost( sourceVm );
            VirtualHost targetHost = getTargetHost( targetLuObject );

            // Manually configured transporters replace the detected ones for the rest of the
            // method, though the fixed flags keep their detected values.
            Pair<TransporterHost, TransporterHost> manualConfiguredTransporters = getManuallyConfiguredTransporters( job, options, srcInfo,
                                                                                                                    sTransporterHost,
                                                                                                                    tTransporterHost,
                                                                                                                    isTargetTransporterSame,
                                                                                                                    sourceLuObjects,
                                                                                                                    targetLuObjectsManuallyConfigured );

            sTransporterHost = manualConfiguredTransporters.getOne();
            tTransporterHost = manualConfiguredTransporters.getTwo();

            // A non-null response is a finished outcome and is returned as is. Otherwise the
            // possibly replaced transporters are taken from it.
            ValidateTransportersResponse validationResponse = validateAndReplaceManualTransporters( request, job, sourceVm, sTransporterHost,
                                                                                                    tTransporterHost, proxyTransporterHost,
                                                                                                    proxyTargetTransporterHost, sTransporterFixed,
                                                                                                    tTransporterFixed, isTargetTransporterSame,
                                                                                                    sourceLuObjects,
                                                                                                    targetLuObjectsManuallyConfigured,
                                                                                                    sourceHost, targetHost,
                                                                                                    useRemoteHostnameResolution );
            if ( validationResponse.getResponse() != null )
            {
                return validationResponse.getResponse();
            }

            sTransporterHost = validationResponse.getsTransporterHost();
            tTransporterHost = validationResponse.gettTransporterHost();

            TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();

            Map<Long, List<TransporterFitnessResult>> transporterToTransporter = jobDetectionResponse.getTransporterIdToTransporter();

            // Both candidate maps are keyed by transporter id, which the fixed-transporter checks
            // below rely on.
            Map<Long, TransporterFitnessResult> sourceTransporterCandidates = getHostTransporterCandidates( sourceObject, jobType, options,
                                                                                                            sourceLuObjects, sourceHost,
                                                                                                            jobDetectionResponse, true );
            Map<Long, TransporterFitnessResult> targetTransporterCandidates = getHostTransporterCandidates( sourceObject, jobType, options,
                                                                                                            targetLuObjects, targetHost,
                                                                                                            jobDetectionResponse, false );

            Set<Long> excludedAutomaticTransporterIds = request.getExcludedAutomaticTransporterIds();
            // Excluded ids are removed from both candidate maps. The outcome records whether
            // anything was removed and whether either map went from non-empty to empty. A side
            // that was already empty does not count as emptied and is left to the host checks
            // below.
            ExclusionOutcome exclusionOutcome = removeExcludedAutomaticCandidates( sourceTransporterCandidates, targetTransporterCandidates,
                                                                                   excludedAutomaticTransporterIds );
            if ( exclusionOutcome.isRemoved() )
            {
                alerter.l7info( Options.prefixedBy( job, sourceObject ), "services.transporter.selection.vm.exclude.auto",
                                new Object[] { excludedAutomaticTransporterIds.size(), srcInfo.getName() } );
            }
            // The emptied check runs before the empty-candidate checks below, so a side emptied
            // only by the exclusion list is reported with the exclusion-specific message and never
            // raises a host connection alarm. The failure key matches the logged key, so callers
            // see the same reason.
            if ( exclusionOutcome.hasEmptied() )
            {
                alerter.l7error( Options.prefixedBy( job, sourceObject ), "services.transporter.selection.vm.exclude.auto.empty",
                                 new Object[] {} );
                return SelectAndLockTransportersResponse.fail( false, "services.transporter.selection.vm.exclude.auto.empty" );
            }

            boolean hasAutomaticSourceTransporters = !sourceTransporterCandidates.isEmpty();
            boolean hasAutomaticTargetTransporters = !targetTransporterCandidates.isEmpty();

            // A host with no automatic candidates left fails the VM. A null host skips this check.
            if ( sourceHost != null && !hasAutomaticSourceTransporters )
            {
                alarm( new NoTransporterToHostConnectionAlarm( job, srcInfo, sourceHost, getHostAddresses( sourceHost ), null, null,
                                                               describe( activity, hvType, srcInfo.getVid() ) ) );

                return SelectAndLockTransportersResponse.fail( false );
            }

            if ( targetHost != null && !hasAutomaticTargetTransporters )
            {
                alarm( new NoTransporterToHostConnectionAlarm( job, srcInfo, null, null, targetHost, getHostAddresses( targetHost ),
                                                               describe( activity, hvType, srcInfo.getVid() ) ) );
                return SelectAndLockTransportersResponse.fail( false );
            }

            if ( sTransporterFixed && tTransporterFixed )
            {
                if ( !canAccessTransporter( sTransporterHost, tTransporterHost, transporterToTransporter ) )
                {
                    generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, CollectionUtils.arl( sTransporterHost ),
                                                                       CollectionUtils.arl( tTransporterHost ), activity, hvType );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }
            else if ( sTransporterFixed )
            {
                if ( !targetTransporterCandidates.containsKey( sTransporterHost.getId() ) )
                {
                    if ( !canAccessTransporters( targetTransporterCandidates, transporterToTransporter, sTransporterHost ) )
                    {
                        List<TransporterHost> transporterList = extractUniqueTransporterHosts( targetTransporterCandidates.values() );
                        generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, CollectionUtils.arl( sTransporterHost ), transporterList,
                                                                           activity, hvType );

                        return SelectAndLockTransportersResponse.fail( false );
                    }
                }
            }
            else if ( tTransporterFixed )
            {
                if ( !sourceTransporterCandidates.containsKey( tTransporterHost.getId() ) )
                {
                    if ( !canAccessTransporters( sourceTransporterCandidates, transporterToTransporter, tTransporterHost ) )
                    {
                        List<TransporterHost> transporterList = extractUniqueTransporterHosts( sourceTransporterCandidates.values() );
                        generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, transporterList, CollectionUtils.arl( tTransporterHost ),
                                                                           activity, hvType );

                        return SelectAndLockTransportersResponse.fail( false );
                    }
                }
            }
            else
            {
                boolean hasLink = hasLink( sourceTransporterCandidates, targetTransporterCandidates, transporterToTransporter );

                if ( !hasLink )
                {
                    List<TransporterHost> sourceTransporterList = extractUniqueTransporterHosts( sourceTransporterCandidates.values() );
                    List<TransporterHost> targetTransporterList = extractUniqueTransporterHosts( targetTransporterCandidates.values() );
                    generateNoTransporterToTransporterConnectionAlarm( job, srcInfo, sourceTransporterList, targetTransporterList, activity, hvType );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }

            // Detection based on the job setup may also finish the call. Otherwise it supplies
            // transporters, and either of them may still be null.
            ValidateTransportersResponse detectTransportersResponse = detectTransportersBasedOnJobSetup( request, job, sTransporterHost,
                                                                                                         tTransporterHost, sourceHost,
                                                                                                         sourceLuObjects, sourceVm, targetHost,
                                                                                                         targetLuObjects, sTransporterFixed,
                                                                                                         tTransporterFixed,
                                                                                                         isTargetTransporterSame,
                                                                                                         sourceTransporterCandidates,
                                                                                                         targetTransporterCandidates,
                                                                                                         transporterToTransporter );
            if ( detectTransportersResponse.getResponse() != null )
            {
                return detectTransportersResponse.getResponse();
            }

            sTransporterHost = detectTransportersResponse.getsTransporterHost();
            tTransporterHost = detectTransportersResponse.gettTransporterHost();

            // In same-transporter mode with one side unresolved, the first live source candidate,
            // in map iteration order, becomes both source and target. If the source was already
            // set but no candidate is alive, the target stays null: the alarm below is skipped and
            // the final null check fails instead.
            if ( isTargetTransporterSame && ( sTransporterHost == null || tTransporterHost == null ) )
            {
                Map<Long, TransporterHost> deadTransporters = new HashMap<Long, TransporterHost>( 2 );

                alerter.l7info( "services.transporter.selection.vm.empty1", new Object[] {} );

                for ( TransporterFitnessResult sTfr : sourceTransporterCandidates.values() )
                {
                    // The stop flag is checked before each liveness probe, so a stop request ends
                    // the loop with a stopped response rather than a failure.
                    if ( request.isStopped() )
                    {
                        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
                    }

                    if ( isTransporterAlive( sTfr.getTransporterHost(), null ) )
                    {
                        sTransporterHost = tTransporterHost = sTfr.getTransporterHost();
                        break;
                    }
                    deadTransporters.put( sTfr.getTransporterHost().getId(), sTfr.getTransporterHost() );
                }

                if ( sTransporterHost == null )
                {
                    // Generate Alarm
                    alarm( new NoTransportersAvailableForVmAlarm( job, siteRecoveryAction, srcInfo, deadTransporters.values(),
                                                                  describe( activity, hvType ) ) );

                    return SelectAndLockTransportersResponse.fail( false );
                }
            }
            else if ( sTransporterHost != null && tTransporterHost != null )
            {
                alerter.l7info( "services.transporter.selection.vm.empty3", new Object[] {} );
            }
            else
            {
                List<DataPath> paths = new ArrayList<DataPath>( 10 );
                alerter.l7info( "services.transporter.selection.vm.empty2", new Object[] {
                    RenderingUtils.prettyEmpty( sTransporterHost ), RenderingUtils.prettyEmpty( tTransporterHost ) } );

                if ( sTransporterHost != null )
                {
                    // A fixed source has no candidate entry of its own, so one is built with
                    // fitness 0 and the source's own host. An unfixed source that is not among the
                    // source candidates yields no paths, which ends in the no-transporters alarm.
                    TransporterFitnessResult sTfr = sTransporterFixed ? new TransporterFitnessResult( sTransporterHost, 0f, sTransporterHost.getHost() ) : sourceTransporterCandidates.get( sTransporterHost.getId() );
                    if ( sTfr != null )
                    {
                        findBestTarget( sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths );
                    }
                }
                else if ( hasAutomaticSourceTransporters )
                {
                    for ( TransporterFitnessResult sTfr : sourceTransporterCandidates.values() )
                    {
                        findBestTarget( sTfr, targetTransporterCandidates, transporterToTransporter, tTransporterHost, paths );
                    }
                }

                alerter.l7info( "services.transporter.selection.vm.found1", new Object[] { paths.size(), StringUtils.join( paths, "\r\n" ) } );

                // Check for dead transporters

                Map<Long, TransporterHost> deadTransporters = new HashMap<Long, TransporterHost>( 2 );

                // Paths whose source or target is not alive are dropped through the iterator, so
                // the list can shrink while it is walked. When source and target are the same
                // transporter, it is probed only once. The dead map is keyed by id, so a
                // transporter shared by several paths is listed once in the alarm.
                for ( Iterator<DataPath> iterator = paths.iterator(); iterator.hasNext(); )
                {
                    DataPath dp = iterator.next();

                    boolean sameTransporter = dp.getSource().getId().equals( dp.getTarget().getId() );

                    boolean sourceDead = !isTransporterAlive( dp.getSource(), null );
                    boolean targetDead = sameTransporter ? sourceDead : !isTransporterAlive( dp.getTarget(), null );

                    if ( sourceDead ) deadTransporters.put( dp.getSource().getId(), dp.getSource() );
                    if ( targetDead ) deadTransporters.put( dp.getTarget().getId(), dp.getTarget() );

                    if ( sourceDead || targetDead )
                    {
                        iterator.remove();
                    }
                }

                alerter.l7info( "services.transporter.selection.vm.found2", new Object[] { deadTransporters.size(), paths.size() } );

                if ( paths.isEmpty() )
                {
                    // Generate Alarm
                    alarm( new NoTransportersAvailableForVmAlarm( job, siteRecoveryAction, srcInfo, deadTransporters.values(),
                                                                  describe( activity, hvType ) ) );

                    return SelectAndLockTransportersResponse.fail( false );
                }
                else if ( paths.size() == 1 )
                {
                    sTransporterHost = paths.get( 0 ).getSource();
                    tTransporterHost = paths.get( 0 ).getTarget();
                }
                else
                {
                    DataPath bestPath = getBestDataPath( paths );
                    sTransporterHost = bestPath.getSource();
                    tTransporterHost = bestPath.getTarget();
                    alerter.l7info( "services.transporter.selection.vm.found4", new Object[] { bestPath.toString() } );
                }
            }

            // This catches any case above that still leaves a side unresolved, such as the
            // same-transporter fallback when the source was preset.
            if ( sTransporterHost == null || tTransporterHost == null )
            {
                alerter.l7warn( Options.prefixedBy( job, srcInfo ), "services.transporter.selection.vm.ahdoc.cannot.detect",
                                new Object[] { String.valueOf( sTransporterHost ), String.valueOf( tTransporterHost ) } );

                return SelectAndLockTransportersResponse.fail( false );
            }

            // The chosen transporters may come from candidate results, so they are reattached
            // before load is assigned and locked.
            sTransporterHost = (TransporterHost) gr.reattach( sTransporterHost );
            tTransporterHost = (TransporterHost) gr.reattach( tTransporterHost );

            alerter.l7info( "services.transporter.selection.vm.load", new Object[] {} );

            return assignTransporterLoad( job, options, sourceVm, request.getStopListener(), request.getTransporterLoadResult(),
                                          request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(),
                                          sTransporterHost, tTransporterHost );
        }
        catch ( Throwable t )
        {
            alerter.error( t );
            return SelectAndLockTransportersResponse.fail( false, t );
        }
        finally
        {
            // Runs on every exit, including early failures, stop responses and caught throwables,
            // so the load-balancing lock is always released.
            releaseLoadBalancingLock();
        }
    }

}
