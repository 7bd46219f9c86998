package com.company.product.services.event.mining.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DigestEmailInfo {

    private boolean emptyNotificationAndAlarm;

    private DigestEmailNotificationGroup systemDigestEmailNotificationGroup;

    private List<DigestEmailNotificationGroup> jobDigestEmailNotificationGroups;

    private List<DigestEmailNotificationGroup> itemDigestEmailNotificationGroups;

    private Integer olderMessagesOmitted;

    private Integer numberOfAlarms;

    private Integer numberOfNotifications;
}
