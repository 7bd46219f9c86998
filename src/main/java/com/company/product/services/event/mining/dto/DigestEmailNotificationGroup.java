package com.company.product.services.event.mining.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DigestEmailNotificationGroup implements Comparable<DigestEmailNotificationGroup> {

    private String notificationGroupName;

    private List<DigestEmailNotificationItem> digestEmailNotificationItems;

    /** Groups are listed by name. */
    @Override
    public int compareTo(DigestEmailNotificationGroup other) {
        String mine = notificationGroupName == null ? "" : notificationGroupName;
        String theirs = other.notificationGroupName == null ? "" : other.notificationGroupName;
        return mine.compareToIgnoreCase(theirs);
    }
}
