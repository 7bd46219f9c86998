package com.company.product.services.event.core.model;

import com.company.product.services.job.management.core.model.Job;

/**
 * Base of the events a tape job raises about the cartridges it reads or writes.
 */
public abstract class AbstractTapeJobEvent extends com.company.product.services.job.run.processing.action.job.tape.event.AbstractTapeJobEvent {

    /**
     * What the job does with the cartridge.
     */
    public enum ACTION {
        READ,
        WRITE
    }

    /**
     * Where the reading or writing stands.
     */
    public enum TYPE {
        STARTED,
        OK,
        FAILED,
        STOPPED
    }

    protected AbstractTapeJobEvent(Job job) {
        super(job);
    }
}
