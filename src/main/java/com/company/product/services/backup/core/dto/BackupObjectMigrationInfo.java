package com.company.product.services.backup.core.dto;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A backup object to be migrated off a federated repository member: its savepoints and the share of the progress each takes.
 */
@Data
@Accessors(chain = true)
public class BackupObjectMigrationInfo {
    private BackupRepository backupRepository;
    private BackupObject backupObject;
    private List<Savepoint> savepointList;
    private Map<Long, Integer> savepointProgresses;
}
