package com.company.product.services.event.mining.dto;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DigestEmailNotificationGroup {

    private String notificationGroupName;

    private List<DigestEmailNotificationItem> digestEmailNotificationItems;
}
