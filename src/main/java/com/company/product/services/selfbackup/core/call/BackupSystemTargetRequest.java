package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stores the product's export bundle in one repository; with encryption, the salt, iv and password
 * hash go into the backup's metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupSystemTargetRequest extends AsyncSupportedRequest {
    private final BackupRepository repository;
    private final File exportBundleFile;
    private final ProgressListener progressListener;
    private boolean encrypted;
    private @N String salt;
    private @N String iv;
    private @N String hash;
    private @N Long protectionPasswordId;

    public BackupSystemTargetRequest(BackupRepository repository, File exportBundleFile, ProgressListener progressListener) {
        this.repository = repository;
        this.exportBundleFile = exportBundleFile;
        this.progressListener = progressListener;
    }
}
