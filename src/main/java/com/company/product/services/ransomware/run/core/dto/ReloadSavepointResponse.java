/*
 * Pairs a savepoint with its backup object as one result value; Lombok generates both-field
 * constructor, accessors and chainable setters.
 */
package com.company.product.services.ransomware.run.core.dto;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class ReloadSavepointResponse {
    private Savepoint savepoint;
    private BackupObject backupObject;
}
