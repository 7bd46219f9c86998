package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.dto.SourceObjectVids;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.event.EventNovpn1;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {
    
    @Autowired
    @Qualifier ("AlerterJobs")
    protected Alerter alerter;
    
    @Autowired
    protected GenericResolver gr;
    
    @Autowired
    protected TransporterService transporterService;
    
    @Autowired
    protected EventRenderingService eventRenderingService;
    
    @Autowired
    @Qualifier ("SettingsService")
    private SettingsService settingsService;
    
    /**
     * All alarms from selection are raised as errors under the JOB_EXECUTION source.
     */
    protected void alarm( AbstractJobEvent event ) {
        this.alerter.alarmError( EventConstants.SOURCE.JOB_EXECUTION, event );
    }
    
    protected void alarmTransporterNotAvailable( Job job, TransporterHost transporterHost, Identifiable sourceItem, JobTypeDescriptor descriptor, AbstractJobEvent notAvailable ) {
        String reasonKey = getCertificateVerificationReasonKey( transporterService.getTransporterConnectionError(
                transporterHost ) );
        // The certificate-specific event replaces the supplied notAvailable event only when a
        // reason key was found.
        alarm( reasonKey == null ? notAvailable : new EventNovpn1( job, sourceItem, transporterHost, descriptor,
                Lang.get( reasonKey ) ) );
    }
    
    
    /**
     * Only the two forged-certificate errors map to message keys. A null error or any other error
     * gives null, and then the caller raises its generic event.
     */
    static String getCertificateVerificationReasonKey( TransporterConstants.TRANSPORTER_CONNECTION_ERROR error ) {
        if ( error == null ) {
            return null;
        } else {
            String s;
            switch ( error ) {
                case CERTIFICATE_FORGED:
                    s = "services.transporter.reason.certificate.integrity.verification.failed";
                    break;
                case CERTIFICATE_CHAIN_FORGED:
                    s = "services.transporter.reason.ca.chain.verification.failed";
                    break;
                default:
                    s = null;
            }
            
            return s;
        }
    }
    
    protected JobTypeDescriptor describe( EventConstants.ACTIVITY activity, CommonConstants.HvType hvType ) {
        return eventRenderingService.describe( activity, hvType );
    }
    
    protected boolean isTransporterSupportsHvType( TransporterHost th, CommonConstants.HvType hvType ) {
        return th.getSupportedHvTypes().contains( hvType );
    }
    
    /**
     * A null transporter counts as not auto powered off. Otherwise this is true if a past auto
     * power-off was recorded or the transporter is powering off now.
     */
    protected boolean isAutoPoweredOff( @N final TransporterHost th ) {
        if ( th == null ) {
            return false;
        } else {
            return th.getStateInfo().getWasAutoPoweredOff() || this.transporterService.isPoweringOff( th );
        }
    }
    
    /**
     * The host is reattached inside the read closure before its addresses are read. On any failure
     * the error is logged and an empty array is returned.
     */
    protected String[] getHostAddresses( final VirtualHost host ) {
        try {
            return gr.readAndReturn( new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualHost h = gr.reattach( host );
                    return (T) h.getAddresses();
                }
            } );
        } catch ( Exception e ) {
            this.alerter.error( e );
        }
        return new String[0];
    }
    
    /**
     * On failure the error is logged and null is returned, so callers must handle a null port.
     */
    protected Integer getConnectionPort( final VirtualHost host ) {
        try {
            return gr.readAndReturn( new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualHost h = gr.reattach( host );
                    return (T) h.getConnectionPort();
                }
            } );
        } catch ( Exception e ) {
            this.alerter.error( e );
        }
        return null;
    }
    
    /**
     * Exceptions propagate, unlike the host lookups. An empty candidate list gives FALSE. The
     * match is by vid equality with the mapping's source vid.
     */
    protected Boolean hasMappingFor( final TransporterMapping mapping, final Identifiable... candidates ) throws Exception {
        return gr.readAndReturn( new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterMapping m = gr.reattach( mapping );
                String sourceVid = m.getSourceVid();
                for ( Identifiable i : candidates ) {
                    i = gr.reattach( i );
                    String candidateVid = InventoryTypeService.toVid( i );
                    if ( candidateVid.equals( sourceVid ) )
                        return (T) Boolean.TRUE;
                }
                return (T) Boolean.FALSE;
            }
        } );
    }
    
    /**
     * Any failure during lookup or reattach is wrapped in TransporterSelectionException.
     */
    protected VirtualHost getHost( final VirtualMachine vm ) throws TransporterSelectionException {
        try {
            return gr.readAndReturn( new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine v = gr.reattach( vm );
                    return (T) gr.reattach( (v.getHost()) );
                }
            } );
        } catch ( Exception e ) {
            throw new TransporterSelectionException( e );
        }
    }
    
    /**
     * A failure on one source object is logged and skipped, so the remaining objects are still
     * collected. Only the first source LU of each object is added. Empty target LU vids are left
     * out, and the set removes duplicates.
     */
    protected Set<String> collectSourceAndTargetLuVids( List<SourceObjectVids> sourceObjects ) {
        Set<String> luVids = new HashSet<String>();
        for ( SourceObjectVids so : sourceObjects ) {
            try {
                Identifiable[] sourceLus = getSourceLuObjects( InventoryUtils.getExisting( gr,
                        so.getSourceVid() ) );
                if ( sourceLus.length > 0 )
                    luVids.add( InventoryTypeService.toVid( sourceLus[0] ) );
                if ( !StringUtils.isEmpty( so.getTargetLuVid() ) )
                    luVids.add( so.getTargetLuVid() );
            } catch ( TransporterSelectionException e ) {
                this.alerter.error( e );
            }
        }
        return luVids;
    }
    
    /**
     * Hot-add is never forced in this base class.
     */
    protected boolean forceHotAdd( JobOptions options ) {
        return false;
    }
    
    /**
     * Hot-add is never allowed in this base class.
     */
    protected boolean allowHotAdd( JobOptions options ) {
        return false;
    }
    
    protected Boolean isHotAddOnlySupported( TransporterHost transporterHost, VirtualHost host, SourceObject sourceObject, boolean isSource ) throws TransporterSelectionException {
        return false;
    }
    
    /**
     * The default reports no usable hot-add, with a value of 0.
     */
    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject( TransporterHost th, VirtualHost host, List<? extends SourceObject> sourceObjects ) {
        return new ImmutablePair<Boolean, Float>( false, 0f );
    }
    
    
    protected void notifyReplacementTransporterError( Job job, SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType, CommonConstants.HvType hvType, TransporterHost transporterHost, TransporterHost otherTransporterHost, Identifiable sourceLu, Identifiable sourceObject, EventConstants.ACTIVITY activity ) {
        // The event descriptor is built with the vid of sourceObject.
        alarm( new EventJoex29( job, siteRecoveryAction, transporterHost, sourceObject, describe( activity, hvType, InventoryTypeService.toVid( sourceObject ) ) ) );
    }
    
    
    /**
     * The setting is read on every call, and an info message is logged each time it is on. The
     * default is false.
     */
    protected boolean getUseRemoteHostnameResolutionForHosts() {
        boolean value = settingsService.getBooleanValue( "system.job.resolve.host.hostname.on.transporter", false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.remote.resolution.forced.for.host" );
        }
        return value;
    }
    
    /**
     * Same pattern as the host variant: read on every call, default false, logged when on.
     */
    protected boolean getUseRemoteHostnameResolutionForTransporters() {
        boolean value = settingsService.getBooleanValue( "system.job.resolve.transporter.hostname.on.transporter", false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.remote.resolution.forced.for.transporter" );
        }
        return value;
    }
    
    /**
     * Default false. An info message is logged whenever validation is skipped.
     */
    protected boolean shouldSkipManualTransporterDataPathValidation() {
        boolean value = settingsService.getBooleanValue( "system.job.skip.manual.transporter.data.path.validation",
                false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.skip.manual.transporter.data.path.validation" );
        }
        return value;
    }
    
    
    protected JobTypeDescriptor describe( EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String vid ) {
        return eventRenderingService.describe( activity, hvType, vid );
    }
    
    private Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> getTransporterDataPathCostVariation() {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // valueOf throws if the stored setting is not an exact TRANSPORTER_VARIATION_MODE
                // name. When the setting is absent, PERCENTAGE is used.
                CommonConstants.TRANSPORTER_VARIATION_MODE variationMode = CommonConstants.TRANSPORTER_VARIATION_MODE.valueOf(
                        settingsService.getStringValue(
                                "system.transporter.load.path.cost.variation.option",
                                CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE.name() ) );
                Integer variationValue;
                // Only THRESHOLD reads the threshold key (default 50). Every other mode reads the
                // percent key (default 10).
                if ( CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals( variationMode ) ) {
                    variationValue = settingsService.getIntegerValue(
                            "system.transporter.load.path.cost.variation.threshold",
                            50 );
                } else {
                    variationValue = settingsService.getIntegerValue(
                            "system.transporter.load.path.cost.variation.percent",
                            10 );
                }
                
                return (T) new ImmutablePair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer>(
                        variationMode,
                        variationValue );
            }
        }.runAsSystemNoException();
    }
    
    
    /**
     * Returns true when the transporter should be skipped. A null pool never skips. Otherwise a
     * transporter is skipped only if it is neither in transporterVids nor a member of the pool.
     */
    protected boolean isTransporterNotInPoolOrBelongsToRepository( final JobOptions jobOptions, final TransporterHost transporterHost, final Set<String> transporterVids ) {
        if ( jobOptions.getTransporterPool() != null &&
                !transporterVids.contains( InventoryTypeService.toVid( transporterHost ) ) && !transporterHost.belongsToPool(
                jobOptions.getTransporterPool().getId() ) ) {
            this.alerter.l7info( "services.transporter.selection.transporter.skip2", transporterHost.getName() );
            return true;
        }
        return false;
    }
    
    /**
     * The enabled setting is logged even when the job's mode and type do not qualify. True
     * requires SAN mode and AUTO type as well.
     */
    protected boolean getUseSingleTransporterWithSAN( JobOptions options ) {
        boolean value = settingsService.getBooleanValue(
                "system.transporter.use.single.with.san", false );
        if ( value ) {
            this.alerter.l7info( "services.transporter.selection.transporter.single.with.san" );
        }
        return value && JobOptions.TRANSPORTER_MODE.SAN == options.getTransporterMode() &&
                JobOptions.TRANSPORTER_TYPE.AUTO == options.getTransporterType();
    }
    
    
    // Method to return a list of paths based on a cost threshold
    private List<DataPath> getPathsByThreshold( List<DataPath> sortedPath, float threshold ) {
        // Precondition: sortedPath is non-empty and sorted by ascending cost. Never returns an
        // empty list. With threshold 50, costs 30, 45, 60 give 30 and 45, and costs 70, 80 give
        // only 70. The result may be a subList view of the input.
        this.alerter.l7info( "services.transporter.selection.vm.found3.threshold", threshold );
        // If even the shortest path exceeds the threshold, return it
        if ( sortedPath.get( 0 ).getCost() > threshold ) {
            this.alerter.l7info( "services.transporter.selection.vm.empty4.exceeded.threshold", threshold );
            return sortedPath.subList( 0, 1 );
        }
        
        // Otherwise iterate from shortest to longest path and return all paths that are under the threshold cost
        for ( int i = 1; i < sortedPath.size(); i++ ) {
            if ( sortedPath.get( i ).getCost() > threshold )
                return sortedPath.subList( 0, i ); // Return all paths up to the one that exceeded the threshold
        }
        // If it reaches here all paths are under threshold so return them all
        return sortedPath;
    }
    
    // Method to return a list of paths based on cost percentage
    private List<DataPath> getPathsByPercentage( List<DataPath> paths, float percentage ) {
        // Precondition: paths is non-empty and sorted by ascending cost, or get(0) fails. The
        // allowed gap is a percentage of the best cost, so with best cost 200 and 10 percent the
        // limit is 20: costs 200, 215 and 220 are kept and the list is cut at the first cost above
        // 220. Math.abs keeps the limit non-negative if the best cost is negative.
        float limitDiff = Math.abs( paths.get( 0 ).getCost() * percentage / 100.0F );
        float bestCost = paths.get( 0 ).getCost();
        
        this.alerter.l7info( "services.transporter.selection.vm.found3.percentage", bestCost, limitDiff, percentage );
        // Iterate from shortest to longest path and return paths where cost diff is not over the limit
        for ( int i = 1; i < paths.size(); i++ ) {
            float currentCost = paths.get( i ).getCost();
            // If the difference between the best cost and the current cost is over the limit
            if ( currentCost - bestCost > limitDiff ) {
                // The returned list is a subList view backed by the caller's list, not a copy.
                return paths.subList( 0, i ); // Return all paths up to the one that exceeded the limit
            }
        }
        // If it reaches here all paths are under the limit so return them all
        return paths;
    }
    
    
    /**
     * The first shape requires the target to be a proxy transporter. The second requires the
     * source to be a proxy transporter and a target proxy to be present. The null flags come first
     * in each clause, so getIsProxyTransporter is never called on null.
     */
    protected boolean isSourceAndTargetViaDc( TransporterHost sTransporterHost, TransporterHost tTransporterHost, TransporterHost proxyTransporterHost, TransporterHost proxyTargetTransporterHost ) {
        boolean hasSourceTransporter = sTransporterHost != null;
        boolean hasTargetTransporter = tTransporterHost != null;
        boolean hasProxyTransporter = proxyTransporterHost != null;
        boolean hasTargetProxyTransporter = proxyTargetTransporterHost != null;
        
        return (hasSourceTransporter && hasProxyTransporter && hasTargetTransporter && Boolean.TRUE.equals(
                tTransporterHost.getIsProxyTransporter() )) ||
                (hasSourceTransporter && Boolean.TRUE.equals( sTransporterHost.getIsProxyTransporter() ) &&
                        hasTargetTransporter && hasTargetProxyTransporter);
    }
}
