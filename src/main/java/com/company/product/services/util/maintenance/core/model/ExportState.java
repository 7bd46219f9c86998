package com.company.product.services.util.maintenance.core.model;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of the export bundle of the server: none, being made, failed (with the reason) or
 * made (with the file).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportState {

    public enum STATE {
        ABSENT,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    private STATE state = STATE.ABSENT;
    private String failureReason;
    private File exportBundle;
}
