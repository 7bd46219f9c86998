package com.company.product.services.util.maintenance.core.call;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Makes an export bundle: kept as a file for download, or sent by email; in the background or
 * not; with the product running on (online) or held still; optionally protected by the password
 * of a stored credential.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateExportBundleRequest {

    public enum TARGET {
        FILE,
        EMAIL
    }

    private TARGET target;
    private boolean async;
    private boolean online;
    private Integer clientTimeOffsetToUtc;
    private String toEmail;
    private Long protectionPasswordId;
    private ProgressListener progressListener;
}
