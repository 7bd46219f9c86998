package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The details of an export to a CIFS share, as an event carries them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CifsExportJsonDto {
    private String path;
    private ExportBackupConstants.FORMAT format;
}
