package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The details of an export to an NFS share, as an event carries them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NfsExportJsonDto {
    private String path;
    private ExportBackupConstants.FORMAT format;
}
