/*
 * Refreshes hypervisor inventory data for a job object's source and target virtual machines before
 * the job runs. run resolves each VM id through resolveVm, which decides whether a refresh is
 * needed. It weighs VM and host condition, clustering, a job-wide skip setting, the
 * RefreshJobVirtualInfrastructureState kept on the parent job context, and how recently the VM was
 * updated. Each VM that resolves to non-null is refreshed through HypervisorDiscoveryService. A
 * refresh failure becomes a failed response whose retry flag and alarm depend on the exception
 * type that describeException reports. Subclasses supply the supported job types and the source VM
 * id.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.event.HypervisorRefreshSkippedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructureState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError132;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Set to true in the finally block of run, so it turns true once the first run ends, whatever
     * its outcome.
     */
    private boolean runOnce= false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        JobObjectRunContext jobObjectRunContext= request.getContext();

        JobRunContext jobRunContext= jobObjectRunContext.getParentContext();
        // This state belongs to the parent job context, so every job object of the same job sees
        // it. It may be null, and resolveVm checks for that before each use.
        RefreshJobVirtualInfrastructureState state= jobRunContext.getActionState(RefreshJobVirtualInfrastructureState.class);

        try {
            // The source object is reattached first so its target vid can be read in the current
            // session.
            SourceObject sourceObject = this.gr.reattach(jobObjectRunContext.getSourceObject());
            Job job= jobObjectRunContext.getJob();
            // A null or empty set accepts every job type. Otherwise the job is checked, and
            // anything thrown there reaches the outer catch as a non-retryable failure.
            if(getSupportedJobTypes()!=null && !getSupportedJobTypes().isEmpty())
                assertSupportedJob(job, getSupportedJobTypes());

            VirtualMachine sourceVm= resolveVm(getSourceVid(request), state, job);
            // Passing a null job means raiseRefreshSkipped never raises an alarm for a skipped
            // target VM.
            VirtualMachine targetVm= resolveVm(sourceObject.getTargetVid(), state, null);
            // Source and target have separate try blocks. A source failure returns at once, so the
            // target is not refreshed, and the VM that failed is the one passed to
            // handleException.
            try {
                if(sourceVm!=null)
                    this.hypervisorDiscoveryService.refresh(sourceVm, getStopListener());
            }
            catch (Exception e){
                return handleException(job, sourceVm, e);
            }
            try {
                if(targetVm!=null)
                    this.hypervisorDiscoveryService.refresh(targetVm, getStopListener());
            }
            catch (Exception e){
                return handleException(job, targetVm, e);
            }
            return RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t){
            this.alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
        finally {
            runOnce= true;
        }
    }

    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    protected abstract String getSourceVid(RunJobObjectActionRequest request);

    /**
     * Returns the VM to refresh, or null to skip it. An invalid or non-VM vid, or a VM that isn't
     * found, gives null. A VM in an abnormal condition, on an unreachable host or clustered is
     * always returned, even when the job service says to skip. For example, a VM updated at 10:00
     * and checked at 10:02 gives 10:03 as after now, so it is skipped unless a refresh is
     * required. At 10:04 it is refreshed.
     */
    private VirtualMachine resolveVm(String vmVid, RefreshJobVirtualInfrastructureState state, Job job) {
        VirtualMachine vm = null;
        if (ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = (VirtualMachine) InventoryUtils.get(this.gr, vmVid);
            if (vm != null) {
                if (vm.getCondition() != null && vm.getCondition() != Hierarchical.CONDITION.NORMAL)
                    return vm;

                if (isHostUnreachable(vm)) {
                    return vm;
                }

                if (vm.isClustered()) {
                    return vm;
                }
                if (jobService.shouldSkipInfrastructureRefresh())
                    return null;

                // A VM already refreshed under this job's state is skipped without raising the
                // skipped alarm.
                if (state != null && state.wasRefreshed(vmVid)) {
                    alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip2", vm.getName(), vm.getUpdated());
                    vm = null;
                } else if (vm.getUpdated() != null && vm.getUpdated().plusMinutes(3).isAfterNow()) {
                    if (!isRefreshRequiredBeforeJobRun(vm)) {
                        alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip", vm.getName(), vm.getUpdated());
                        raiseRefreshSkipped(job, vmVid, vm.getName(), state);
                        vm = null;
                    }
                }
            }
        }
        return vm;
    }

    /**
     * The alarm needs a non-null job. When a state exists, it is raised only if markSkipped
     * returns true for this vid.
     */
    protected void raiseRefreshSkipped(Job job, String vid, String name, RefreshJobVirtualInfrastructureState state) {
        if (job != null && (state == null || state.markSkipped(vid))) {
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new HypervisorRefreshSkippedEvent(job, name));
        }
    }

    /**
     * The flag is read in a read closure on a reattached copy of the VM. Any error is logged and
     * counts as false, so a recently updated VM is then skipped.
     */
    private boolean isRefreshRequiredBeforeJobRun(final VirtualMachine vm) {
        try {
            return (Boolean) gr.readAndReturn( new ExecuteAndReturnClosure(){
                @Override
                public <T> T execute() {
                    return (T) (Boolean) gr.reattach(vm).isRefreshRequiredBeforeJobRun();
                }
            });
        }
        catch (Throwable t){
            alerter.error(t);
            return false;
        }
    }

    /**
     * The host counts as unreachable only when its condition is set and is not NORMAL. Errors are
     * logged and count as false, so resolveVm goes on to its other checks.
     */
    private boolean isHostUnreachable(final VirtualMachine vm) {
        try {
            return (Boolean) gr.readAndReturn( new ExecuteAndReturnClosure(){
                @Override
                public <T> T execute() {
                    VirtualHost host = gr.reattach(vm).getHost();
                    return (T) (Boolean) (host != null && host.getCondition() != null && host.getCondition() != Hierarchical.CONDITION.NORMAL);
                }
            });
        }
        catch (Throwable t){
            alerter.error(t);
            return false;
        }
    }

    /**
     * The retry flag comes from investigateVmRefreshException. A non-null text from
     * describeRefreshFailure replaces the response reason and is marked preformatted.
     */
    private RunJobObjectActionResponse handleException(Job job, VirtualMachine vm, Exception e) {

        this.alerter.error(e);
        boolean canRetry= investigateVmRefreshException(job, vm, e, getActivityType());
        RunJobObjectActionResponse response= RunJobObjectActionResponse.failed(e).setCanRetry(canRetry);

        String reason = describeRefreshFailure(vm, e);
        if (reason != null )
            response.setReason(reason).setReasonPreformatted(true);

        return response;
    }

    /**
     * Hook for subclasses. Returning null here keeps the response's default reason.
     */
    protected String describeRefreshFailure(VirtualMachine vm, Exception e) {
        return null;
    }

    /**
     * Maps the root cause's described type to a retry flag and an error event. Only CONNECTION is
     * retryable; GENERIC and unlisted types are not. The AUTHORIZATION, CONNECTION and
     * PROXY_CONNECTION events are built only for a DiscoveryItemAware VM, inside a write on the
     * reattached VM. canRetry is set before that write, so if building the event throws, the error
     * is logged and the case's retry value still holds.
     */
    private boolean investigateVmRefreshException(final Job job, final VirtualMachine vm, final Exception e, final EventConstants.ACTIVITY activity) {

        boolean canRetry= false;
        Throwable cause= Utils.getRootCause(e);
        DescribeExceptionResponse response= hypervisorDiscoveryService.describeException(vm, cause);

        // A one-element array lets the write lambdas hand the event back, since a lambda cannot
        // assign a local variable.
        final BasicEvent[] event= new BasicEvent[1];

        try {
            switch (response.getType()) {
                case AUTHORIZATION:
                    //user does not have appropriate privileges
                    canRetry= false;
                    if(vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            final VirtualMachine lvm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) lvm).getDiscoveryItem();
                            event[0] = new EventError134(job, lvm, di,
                                    eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(lvm)));
                        });
                    }
                    break;
                case CONNECTION:
                    //could not connect
                    canRetry= true;
                    if(vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            final VirtualMachine lvm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) lvm).getDiscoveryItem();
                            event[0] = new EventError132(job, lvm, di,
                                    eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(lvm)));
                        });
                    }
                    break;
                case PROXY_CONNECTION:
                    //could not use transporter proxy
                    canRetry= false;
                    if(vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            final VirtualMachine lvm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) lvm).getDiscoveryItem();
                            // With no proxy transporter vid, the event gets a null transporter
                            // host.
                            TransporterHost transporterHost= di.getProxyTransporterVid()==null ?
                                    null : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
                            event[0] = new EventNovpn2(job, vm, transporterHost,
                                    eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(vm)),
                                    new Throwable(Lang.get("notification.error119.text.reason")));
                        });
                    }
                    break;
                case GENERIC:
                    //generic error
                    canRetry= false;
                    event[0]= new EventError3(job, vm, eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(vm)), response.getDescription());
                    break;
                default:
                    break;
            }
        }
        catch (Throwable t){
            alerter.error(t);
        }

        // The alarm is raised after the write has finished, and only when some case built an
        // event.
        if(event[0]!=null)
            alerter.alarmError(EventConstants.SOURCE.JOB, event[0]);

        return canRetry;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of 2, whatever the context.
        return 2;
    }
}
