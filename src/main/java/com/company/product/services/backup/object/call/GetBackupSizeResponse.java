package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.dto.BackupSizeInfo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The size of the backups made per day.
 */
@Data
@Accessors(chain = true)
public class GetBackupSizeResponse {
    private List<BackupSizeInfo> backupSizeInfo;

    public GetBackupSizeResponse(List<BackupSizeInfo> backupSizeInfo) {
        this.backupSizeInfo = backupSizeInfo;
    }
}
