package com.company.product.hypervisors.oraclerman.rman.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup of the database as the control file lists it: its tag (name), backup piece and SCN time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanBackupInfo {

    private String name;
    private String backupPiece;
    private Long scn;
    private DateTime scnTime;
}
