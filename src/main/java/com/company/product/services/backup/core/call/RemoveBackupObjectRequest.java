/*
 * Requests removal of one backup object. Lombok generates accessors and chained setters for the
 * mutable options.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors( chain = true )
public class RemoveBackupObjectRequest extends VolatileObjectAwareRequest
{
    private BackupObject bo;

    /**
     * Only destroy starts as true; the other flags start as false.
     */
    private boolean destroy = true;
    private boolean physicalBackupObjectAlreadyAbsent = false;
    private boolean isBulkRemoval = false;
    private boolean ignoreStateChecks = false;
    private boolean ignoreRansomwareExclusionItems = false;

    private final BackupObject.REMOVE_ACTION removeAction;

    public RemoveBackupObjectRequest( BackupObject.REMOVE_ACTION removeAction )
    {
        this.removeAction = removeAction;
    }
}
