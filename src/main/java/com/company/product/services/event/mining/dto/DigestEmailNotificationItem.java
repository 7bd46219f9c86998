package com.company.product.services.event.mining.dto;

import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DigestEmailNotificationItem implements Comparable<DigestEmailNotificationItem> {

    private DateTime notificationDate;

    private String title;

    private String description;

    /** Items are listed by date, the oldest first. */
    @Override
    public int compareTo(DigestEmailNotificationItem other) {
        if (notificationDate == null || other.notificationDate == null) {
            return notificationDate == null ? (other.notificationDate == null ? 0 : -1) : 1;
        }
        return notificationDate.compareTo(other.notificationDate);
    }
}
