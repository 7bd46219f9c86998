/*
 * Carries the result of handling one backup object: the object itself and a count of applied ICT
 * modifications. Both setters return the same instance, so a response can be filled in one chained
 * expression.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

public class AccountBackupObjectResponse
{
    private BackupObject bo;
    /**
     * Starts at zero until set, since it is a primitive int and is never null.
     */
    private int appliedIctModificationCount;

    public BackupObject getBo()
    {
        return bo;
    }

    public AccountBackupObjectResponse setBo( BackupObject bo )
    {
        this.bo = bo;
        return this;
    }

    public int getAppliedIctModificationCount()
    {
        return appliedIctModificationCount;
    }

    public AccountBackupObjectResponse setAppliedIctModificationCount( int appliedIctModificationCount )
    {
        this.appliedIctModificationCount = appliedIctModificationCount;
        return this;
    }
}
