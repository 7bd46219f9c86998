/*
 * Adds a start time to the generic operation, with Lombok accessors whose setters return this for
 * chaining, and declares the operation's possible states.
 */
package com.company.product.services.ransomware.run.core.dto;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class RansomwareScanOperation extends Operation {

    private DateTime startTime;

    /**
     * Name and progress listener go to the base operation; only the start time is stored here.
     */
    public RansomwareScanOperation(String name, DateTime startTime, ProgressListener progressListener) {
        super(name, progressListener);
        this.startTime = startTime;
    }

    /**
     * Operation state
     */
    public enum STATE {
        COMPLETED, FAILED, STOPPED, COMPLETED_WITH_ERROR, SKIPPED
    }
}
