package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The details of an export to a folder of the transporter's host, as an event carries them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LocalExportJsonDto {
    private ExportBackupConstants.FORMAT format;
}
