package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to download the self-backup file of a savepoint to a local file.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class DownloadSelfBackupRequest extends AsyncSupportedRequest {
    private Savepoint savepoint;
    private File targetFile;
}
