// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.nakivo.nbr.controller.job.FinishedJobStateInfoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The last state of a file-level backup job: the backup object and the savepoints it wrote.
 */
public class FileLevelBackupFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    private FileLevelPluginBackupObject backupObject;
    private final List<String> savepointUuids = new ArrayList<>();

    public FileLevelBackupFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    public FileLevelPluginBackupObject getBackupObject() {
        return backupObject;
    }

    public FileLevelBackupFinishedJobStateInfoImpl setBackupObject(FileLevelPluginBackupObject backupObject) {
        this.backupObject = backupObject;
        return this;
    }

    public FileLevelBackupFinishedJobStateInfoImpl addSavepoint(String savepointUuid) {
        savepointUuids.add(savepointUuid);
        return this;
    }

    public String[] getSavepointUuid() {
        return savepointUuids.toArray(new String[0]);
    }
}
