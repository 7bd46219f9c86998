package com.company.product.services.event.mining.dto;

import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DigestEmailNotificationItem {

    private DateTime notificationDate;

    private String title;

    private String description;
}
