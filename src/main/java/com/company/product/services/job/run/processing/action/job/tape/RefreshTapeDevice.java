/*
 * Refreshes the tape hardware behind a job before its main run, using the target storage of the
 * job's first job object. If that target is a device, the device is checked first. If it is
 * detached, an alarm is raised and the action fails without retry. If it is already refreshing, an
 * alarm is raised and the action fails with retry allowed. Otherwise the device is refreshed. If
 * the target is a media pool, each device in the pool is refreshed, and these checks only raise
 * alarms. Refresh errors and any other Throwable are logged and the action still succeeds, so only
 * those two device states fail the job.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError256;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped main-run action, so each job run gets its own instance.
 */
@Component(RefreshTapeDevice.BEAN_NAME)
@Scope(value = SCOPE_PROTOTYPE)
public class RefreshTapeDevice extends AbstractJobTapeAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshTapeDevice";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            final Job job = request.getContext().getJob();
            // The job's object list is read inside the readAndReturn closure. An empty list makes
            // get(0) throw, which the outer catch turns into success.
            final JobObject firstJo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    final Job localJob = gr.reattach(job);
                    return (T) localJob.getObjects().get(0);
                }
            });

            // A null first entry skips the action instead of failing it.
            if (firstJo == null) {
                return RunJobActionResponse.skipped();
            }

            final TargetTapeBackupStorage targetStorage = (TargetTapeBackupStorage) InventoryUtils.get(gr, firstJo.getTargetStorageVid());
            // Anything that isDevice rejects is treated as a media pool by the cast.
            if (tapeService.isDevice(targetStorage)) {
                return refreshTapeDevice(job, ((TapeDevice) targetStorage), true);
            } else {
                return refreshMediaPool((TapeMediaPool) targetStorage, job);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * onDevice is true only when the job targets the device directly. For pool devices it is
     * false, so a detached or busy device still raises its alarm but execution falls through to
     * the refresh call.
     */
    private RunJobActionResponse refreshTapeDevice(final Job job, final TapeDevice tapeDevice, boolean onDevice) throws Throwable {
        try {
            if (!checkAttached(tapeDevice)) {
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError256(job, tapeDevice));
                if (onDevice) {
                    // Detached or inconsistent devices are not retried, since retrying would hit
                    // the same state.
                    return RunJobActionResponse.failed(Lang.toKey("services.tape.job.refresh.tape.device.detached.or.inconsistent")).setCanRetry(false);
                }
            } else if (tapeService.isRefreshing(tapeDevice)) {
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventJoex2(job, tapeDevice, Lang.toKey("services.tape.device.lock.refresh")));
                if (onDevice) {
                    // A device that is already refreshing may be retried later.
                    return RunJobActionResponse.failed(Lang.toKey("services.tape.job.refresh.tape.device.busy")).setCanRetry(true);
                }
            }

            tapeService.getTapeDeviceJobServiceIntegration(tapeDevice).refreshDeviceBeforeJobRun(job, tapeDevice);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(job, tapeDevice), "services.tape.job.refresh.tape.device.failed");
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    private RunJobActionResponse refreshMediaPool(TapeMediaPool tapeMediaPool, Job job) throws Throwable {
        List<TapeDevice> tapeDevices = tapeService.getByMediaPool(tapeMediaPool);
        // With onDevice false, refreshTapeDevice always returns succeeded, so a single device or
        // several give the same result. An empty pool refreshes nothing and succeeds.
        if (tapeDevices.size() == 1) {
            return refreshTapeDevice(job, tapeDevices.get(0), false);
        }
        for (TapeDevice tapeDevice : tapeDevices) {
            refreshTapeDevice(job, tapeDevice, false);
        }
        return RunJobActionResponse.succeeded();
    }

    private boolean checkAttached(TapeDevice tapeDevice) {
        return tapeDevice.getStateInfo().getAttached();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight, whatever the context.
        return 2;
    }
}
