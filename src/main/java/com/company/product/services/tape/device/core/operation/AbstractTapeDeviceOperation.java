package com.company.product.services.tape.device.core.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.operation.AbstractTapeOperation;

/**
 * Base of the operations on a tape device (library or standalone drive).
 */
public abstract class AbstractTapeDeviceOperation extends AbstractTapeOperation {

    /**
     * A progress listener for a new activity; its progress, 0 to 100, is kept by the listener
     * for the activity's operation to report.
     */
    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }

    /**
     * Alarms of an operation run for a job go to the job's events, the others to the tape events.
     */
    protected EventConstants.SOURCE getAlarmSource(Job job) {
        return job != null ? EventConstants.SOURCE.JOB : EventConstants.SOURCE.TAPE;
    }

    /**
     * Raises the alarm of a failed cartridge action, as a warning when the cartridge is only in
     * WARNING and as an error otherwise. Nothing is raised without an alarm.
     */
    protected void createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo, BasicEvent alarm,
            EventConstants.SOURCE source) {
        if (alarm == null) {
            return;
        }
        if (TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING == stateInfo) {
            alerter.alarmWarning(source, alarm);
        } else {
            alerter.alarmError(source, alarm);
        }
    }
}
