package com.company.product.services.tape.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Base of the requests on a tape device. A job is set when the request runs for a job, which
 * then holds the locks itself (skipLocking).
 */
@Getter
@Setter
@Accessors(chain = true)
public class AbstractTapeDeviceRequest extends AsyncSupportedRequest {

    /**
     * How a cartridge is erased: QUICK rewrites only the header, FULL overwrites the whole tape.
     */
    public enum ERASE_TYPE {
        QUICK,
        FULL
    }

    private Job job;

    private TapeDevice device;

    /**
     * True when the caller already holds the locks the operation needs.
     */
    private boolean skipLocking;

    private StopListener stopListener;

    private ProgressListener progressListener;

    /**
     * True when the operation works on the desired (not yet applied) configuration.
     */
    private boolean desiredValue;
}
