package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Request to make a savepoint immutable, until the source savepoint immutable date or for a number of minutes.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class SetImmutableSavepointRequest extends AsyncSupportedRequest {
    private BackupObject backupObject;
    private Savepoint savepoint;
    private DateTime sourceSavepointImmutableDate;
    private int immutableMinutes;

    public SetImmutableSavepointRequest(BackupObject backupObject, Savepoint savepoint, DateTime sourceSavepointImmutableDate, int immutableMinutes) {
        this.backupObject = backupObject;
        this.savepoint = savepoint;
        this.sourceSavepointImmutableDate = sourceSavepointImmutableDate;
        this.immutableMinutes = immutableMinutes;
    }
}
