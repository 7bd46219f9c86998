package com.company.product.services.licensing.hive;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The licensing state as kept in the system data hive, outside the database, so that restoring
 * an older database does not roll back the time worked or the restore counter.
 */
@Getter
public class HiveLicensingState {

    private final String licenseUuid;
    private final DateTime installDate;
    private final long timeWorked;
    private final int restoreCounter;

    public HiveLicensingState(String licenseUuid, DateTime installDate, long timeWorked, int restoreCounter) {
        this.licenseUuid = licenseUuid;
        this.installDate = installDate;
        this.timeWorked = timeWorked;
        this.restoreCounter = restoreCounter;
    }
}
