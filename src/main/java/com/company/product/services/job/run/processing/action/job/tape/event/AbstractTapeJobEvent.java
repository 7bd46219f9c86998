/*
 * Gives tape job events their shared setup: the constructor ties each event to its job's id, and
 * subclasses use getDeviceType to turn a tape device's type into a localization key for their
 * messages.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

public abstract class AbstractTapeJobEvent extends AbstractJobEvent {
    protected AbstractTapeJobEvent(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
    }

    /**
     * Only standalone drives and tape libraries map to keys; any other type, including a null one,
     * throws FeatureNotSupportedException, so callers must pass one of those two kinds.
     */
    protected Object getDeviceType(TapeDevice device) {
        if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == device.getType()) {
            return I18nKeyUtils.i18nKey("common.type.tapestandalonedrive");
        } else if (TapeDevice.TYPE.TAPE_LIBRARY == device.getType()) {
            return I18nKeyUtils.i18nKey("common.type.tapelibrary");
        } else {
            throw new FeatureNotSupportedException("Tape device type '" + device.getType() + "' unsupported.");
        }
    }
}
