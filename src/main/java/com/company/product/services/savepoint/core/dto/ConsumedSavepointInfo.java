package com.company.product.services.savepoint.core.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

/**
 * The space a savepoint of a backup object takes, and when it was created.
 */
@Getter
@RequiredArgsConstructor
public class ConsumedSavepointInfo {

    private final long backupObjectId;
    private final long consumed;
    private final DateTime created;
}
