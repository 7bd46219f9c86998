package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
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
public class CreateSavepointMetadataRequest {

    private String jobUuid;

    private String jobName;

    private String jobScheduleName;

    private DateTime expired;

    private Boolean useJobRetention;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    private BackupEncryptionInfo backupEncryptionInfo;

    private Identifiable sourceObject;

    private Identifiable sourceItem;

    public CreateSavepointMetadataRequest(Identifiable sourceItem) {
        this.sourceItem = sourceItem;
        this.sourceObject = sourceItem;
    }
}
