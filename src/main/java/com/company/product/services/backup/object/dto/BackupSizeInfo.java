package com.company.product.services.backup.object.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The size of the backups made on one day, in bytes.
 */
@Data
@Accessors(chain = true)
public class BackupSizeInfo {
    private DateTime date;
    private long size;
}
