package com.company.product.api.services.tape.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Tape backup object, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeBackupObjectDto {

    private boolean incompleteBackups;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
