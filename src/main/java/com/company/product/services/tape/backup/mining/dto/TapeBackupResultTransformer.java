package com.company.product.services.tape.backup.mining.dto;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.backup.object.model.BackupObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One row of the tape backup listing query: a backup object with the counts of its savepoints
 * and cartridges on tape, and the date of its last savepoint.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeBackupResultTransformer {

    private Long id;
    private String name;
    private HvType hvType;
    private BackupObject.SOURCE_TYPE sourceType;
    private Long savepointCount;
    private Long tapeCartridgeCount;
    private DateTime lastSavepoint;
}
