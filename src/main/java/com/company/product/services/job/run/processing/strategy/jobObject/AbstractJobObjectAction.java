/*
 * Provides the shared base for per-object job actions. The runner sets an activity type and a stop
 * listener on it. The activity type and the job's hypervisor type together pick the event
 * descriptors, and the stop listener answers isStopped for this class and for plugins. Subclasses
 * call the assert helpers to reject unsuitable jobs or sources with a localized
 * JobRunnerException. They also read shared state stored by class in the object and parent job
 * contexts: storage snapshot info, federated backup state and data copy state. When an action
 * fails, notifyActionFailure raises an error event unless data copy state already records a plugin
 * failure reason other than NONE.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobObjectAction implements JobObjectAction
{
    /**
     * Compared verbatim with the failure message in notifyActionFailure to choose the
     * permission-specific learn-more text; any other wording, even a small difference, gets the
     * generic text.
     */
    private static final String VMWARE_PERMISSION_DENIED_REASON = "The vCenter service account does not have the required permission to complete this operation";

    /**
     * Null until setActivityType is called; describe and notifyActionFailure pass it as-is to the
     * rendering service.
     */
    protected EventConstants.ACTIVITY activity;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier( "AlerterJobs" )
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected LicensingService licensingService;

    /**
     * Null until setStopListener; isStopped dereferences it, so it must be set before isStopped or
     * the plugin listener is used.
     */
    private StopListener stopListener;

    @Override
    public void setActivityType( EventConstants.ACTIVITY activity )
    {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType( )
    {
        return activity;
    }

    @Override
    public void post( JobObjectRunContext jobObjectRunContext, CommonConstants.JOB_MESSAGE message )
    {
        // Only logs the message with the source prefix and the concrete subclass name; subclasses
        // override this to react to messages.
        alerter.l7info( Options.prefixedBy( jobObjectRunContext.getSrcInfo() ), "services.jobrunner.jo.action.message.received", message, this.getClass().getSimpleName() );
    }

    @Override
    public void configure( Object parameters )
    {
    }

    public JobTypeDescriptor describe( Job job )
    {
        // Same as the two-argument form with no source vid, so the descriptor depends only on
        // activity and hypervisor type.
        return describe( job, null );
    }

    public JobTypeDescriptor describe( Job job, String sourceVid )
    {
        return eventRenderingService.describe( activity, job.getHvType(), sourceVid );
    }

    public < T extends BasicEvent & JobAware > void alarm( T event )
    {
        // Raised as an error under JOB_EXECUTION; notification below raises the same kind of event
        // as a warning instead.
        alerter.alarmError( EventConstants.SOURCE.JOB_EXECUTION, event );
    }

    public <T extends BasicEvent & JobAware> void notification( T event )
    {
        alerter.alarmWarning( EventConstants.SOURCE.JOB_EXECUTION, event );
    }

    public boolean isStopped()
    {
        return stopListener.isStopped();
    }


    protected void assertSupportedSourceType( SourceObject sourceObject, Set<HasTypeId> supportedJobObjectTypes ) throws JobRunnerException
    {
        // The type comes from the source vid, and membership is checked with contains, so it
        // relies on the set's equality for HasTypeId.
        TypeInfo sourceTypeInfo = InventoryTypeService.getTypeInfoFromVid( sourceObject.getSourceVid() );

        if ( !supportedJobObjectTypes.contains( sourceTypeInfo.getType() ) )
        {
            throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.source.not.supported" ) );
        }
    }

    protected void assertSupportedSourceTypeClass( SourceObject sourceObject, InventoryTypeProvider.TYPE_CLASS... typeClasses ) throws JobRunnerException
    {
        // Passes as soon as the source matches any one listed class; if no classes are given, the
        // loop is skipped and the method throws.
        for ( InventoryTypeProvider.TYPE_CLASS typeClass : typeClasses )
        {
            if ( InventoryTypeService.isTypeClass( sourceObject.getSourceVid(), typeClass ) )
            {
                return;
            }
        }

        throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.source.not.supported" ) );
    }

    protected void assertSupportedJob( Job job, Set<Job.TYPE> supportedJobType ) throws JobRunnerException
    {
        // Only the job's own type is checked against the set; any job type not in it is rejected.
        if ( !supportedJobType.contains( job.getType() ) )
        {
            throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.job.not.supported" ) );
        }
    }

    protected void assertIsVm( String vid ) throws JobRunnerException
    {
        if ( !InventoryTypeService.isVm( vid ) )
        {
            throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.not.vm" ) );
        }
    }

    @Override
    public void stop()
    {
        // Do nothing by default
    }

    @Override
    public void setStopListener( StopListener listener )
    {
        this.stopListener = listener;
    }

    public StopListener getStopListener()
    {
        return stopListener;
    }

    public JobStopListener getPluginStopListener()
    {
        final AbstractJobObjectAction that = this;

        // The method reference reads stopListener on each call, so it reflects a listener set
        // after this object was handed out.
        return that::isStopped;
    }


    protected StorageSnapshotVmInfo getStorageSnapshotVmInfo( JobObjectRunContext jobObjectRunContext )
    {
        // Snapshot info is kept on the job-level parent context, keyed by class, because one
        // snapshot can cover several objects of the job.
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState( BackupFromStorageSnapshotInfo.class );
        if ( storageSnapshotInfo != null && storageSnapshotInfo.getVms() != null )
        {
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            String sourceVid = sourceObject.getSourceVid();
            // Returns null if this source vid has no entry in the per-VM map.
            return storageSnapshotInfo.getVms().get( sourceVid );
        }

        // Also reached when there is no snapshot info or it has no VM map.
        return null;
    }

    protected boolean isUsedStorageSnapshot( JobObjectRunContext jobObjectRunContext )
    {
        // True only when the snapshot map has an entry for this object's source vid.
        return getStorageSnapshotVmInfo( jobObjectRunContext ) != null;
    }

    protected boolean isSkipForDirectConnect( VirtualMachine vm ) throws Exception
    {
        // The VM is reattached and its discovery item read inside the closure passed to
        // gr.readAndReturn; the Boolean result is unboxed on return.
        return ( Boolean ) gr.readAndReturn( new ExecuteAndReturnClosure()
        {

            @Override
            public <T> T execute( ) throws Exception
            {
                Boolean skip = false;
                VirtualMachine localVm = gr.reattach( vm );
                // A VM that is not DiscoveryItemAware is never skipped; one whose discovery item
                // has a proxy transporter is.
                if ( localVm instanceof DiscoveryItemAware )
                {
                    skip = ( ( DiscoveryItemAware ) localVm ).getDiscoveryItem().hasProxyTransporter();
                }
                return ( T ) skip;
            }
        } );
    }

    protected boolean skipForVmTemplate( Identifiable identifiable )
    {
        // Reloads the current object by vid rather than using the passed instance, so the template
        // flag comes from the stored state.
        Identifiable object = ( Identifiable ) InventoryUtils.get( gr, InventoryTypeService.toVid( identifiable ) );

        if ( object instanceof VirtualMachine )
        {
            return ( ( VirtualMachine ) object ).isVmTemplate();
        }
        else if ( object instanceof BackupObject )
        {
            return ( ( BackupObject ) object ).isVmTemplate();
        }

        // Any other type, including a failed lookup that yields null, ends here.
        throw new FeatureNotSupportedException( "Unsupported source" );
    }

    protected void assertSupportedRecoveryTapeBackupToVmJob( Job job ) throws JobRunnerException
    {
        // Jobs that are not recovery tape backups pass. A recovery tape backup passes only when it
        // also goes to a VM.
        if ( job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm() )
        {
            throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.job.not.supported" ) );

        }
    }

    protected String getTargetStorageVid( JobObjectRunContext jobObjectRunContext )
    {
        // prefer the target repository from the federated backup state when present
        final FederatedBackupState backupState = jobObjectRunContext.getActionState( FederatedBackupState.class );
        if ( backupState != null )
        {
            return InventoryTypeService.toVid( backupState.getTargetRepository() );
        }

        // Without federated state, the target is the one recorded on the source object.
        return jobObjectRunContext.getSourceObject().getTargetStorageVid();
    }

    @Override
    public void notifyActionFailure( JobObjectRunContext jobObjectRunContext, Throwable throwable )
    {
        // Data copy state may be absent; that counts the same as an empty failure reason history.
        DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState( DataCopyExternalState.class );
        // An event is raised only when the throwable is non-null and no specific plugin reason was
        // recorded. For example, a history of [NONE] or [] raises it; a history holding only
        // another reason does not, leaving reporting to whatever recorded that reason.
        if ( ( dataCopyState == null || dataCopyState.getPluginFailureReasonHistory().isEmpty()
                || dataCopyState.getPluginFailureReasonHistory().contains(ExtendedCallResult.REASON.NONE) ) && throwable != null )
        {
            final Job job = jobObjectRunContext.getJob();
            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // The source item is resolved with getExisting so the event can refer to the inventory
            // object.
            final Identifiable sourceItem = ( Identifiable ) InventoryUtils. getExisting( gr, sourceObject.getSourceVid() );
            final JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe( activity, job.getHvType(), sourceObject.getSourceVid() );
            final String reason = throwable.getMessage();
            final String learnMoreLink;

            // Only an exact match with the permission-denied text selects the permission
            // learn-more key; any other message, including null, takes the generic VM key.
            if ( VMWARE_PERMISSION_DENIED_REASON.equals( reason ) )
            {
                learnMoreLink = Lang.get( "notification.error18.text.vmware.permission.learn.more" );
            }
            else
            {
                learnMoreLink = Lang.get( "notification.error18.text.vm.learn.more" );
            }

            final EventError18 event = new EventError18( job, sourceItem, reason, learnMoreLink, jobTypeDescriptor );
            // Sent as an error under JOB_EXECUTION, the same way alarm does.
            alerter.alarmError( EventConstants.SOURCE.JOB_EXECUTION, event );
        }
    }

}
