package com.company.product.services.activity.core.model;

import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Activity {

    public enum INITIATOR {
        AUTOMATIC,
        SCHEDULE,
        USER
    }

    public enum STATUS {
        COMPLETED,
        FAILED,
        NOT_RUNNING_STATUS,
        RUNNING,
        RUNNING_STATUS,
        SKIPPED,
        STOPPED,
        STOPPING
    }

    public enum TYPE {
        BACKUP_SYSTEM,
        RANSOMWARE_SCAN
    }

    private String name;

    private Activity.TYPE type;

    private Long id;

    private String statusDesc;

    private DateTime lastRunDateTime;

    private Activity.STATUS status;

    private DateTime created;

    private Activity.INITIATOR initiator;

    private Long userId;
}
