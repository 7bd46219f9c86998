/*
 * Describes one disk mount: which session, savepoint and source to mount from, the backup object,
 * and which disks to select or skip. It also holds a stop listener. Lombok's chained setters
 * return the request itself.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.StopListener;

import java.util.Arrays;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MountDiskRequest {

    private String uuid;
    private String agentSessionUuid;
    private BackupObject backupObject;
    private String savepointVid;
    private String sourceVid;
    private String[] selectedDisks;
    private Integer skipDiskIndex;
    private StopListener stopListener;

    @Override
    public String toString() {
        // Replaces Lombok's toString. It prints only the backup object's name, or null, renders
        // the disk array's contents through Arrays.toString, and leaves out the stop listener.
        return "MountDiskRequest{" +
                "uuid='" + uuid + '\'' +
                ", agentSessionUuid='" + agentSessionUuid + '\'' +
                ", backupObject='" + (backupObject == null ? null : backupObject.getName()) + '\'' +
                ", savepointVid='" + savepointVid + '\'' +
                ", sourceVid='" + sourceVid + '\'' +
                ", selectedDisks='" + Arrays.toString(selectedDisks) + '\'' +
                ", skipDiskIndex='" + skipDiskIndex + '\'' +
                '}';
    }
}
