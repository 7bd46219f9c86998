package com.company.product.services.indexing.core.dto;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * The index of one volume while it is collected: the volume and the CSV file its files are
 * written to.
 */
@Getter
public class FileIndexingVolumeIndex {

    private final FileIndexingDiskVolumeInfoDto diskVolume;

    @Setter
    private File csvFile;

    public FileIndexingVolumeIndex(FileIndexingDiskVolumeInfoDto diskVolume) {
        this.diskVolume = diskVolume;
    }

    /**
     * The UUID the collected packs of this volume are reported under.
     */
    public String getUuid() {
        return diskVolume.getUuid();
    }

    /**
     * The task that asks the agent to index this volume.
     */
    public FileIndexingTask createFileIndexingTask() {
        return new FileIndexingTask()
                .setUuid(diskVolume.getUuid())
                .setDriveLabel(diskVolume.getDriveLabel())
                .setDriveLetter(diskVolume.getDriveLetter())
                .setDriveUuid(diskVolume.getDriveUuid())
                .setSkippedFolders(diskVolume.getSkippedFolders());
    }
}
