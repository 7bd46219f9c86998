package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class EditSavepointMetadataRequest {

    private String originalSavepointMetadata;

    private Savepoint savepoint;

    private String jobUuid;

    private String jobName;

    private String jobScheduleName;

    private DateTime copied;

    private Boolean useJobRetention;

    private String migratedByFederatedRepositoryUuid;

    private BackupEncryptionInfo backupEncryptionInfo;

    private RansomwareScanLog ransomwareScanLog;

    private DateTime expired;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    /**
     * How long, in milliseconds, the expiry date is pushed out.
     */
    private Long extendedExpiredDate;

    private Identifiable sourceObject;

    public EditSavepointMetadataRequest(Savepoint savepoint) {
        this.savepoint = savepoint;
    }
}
