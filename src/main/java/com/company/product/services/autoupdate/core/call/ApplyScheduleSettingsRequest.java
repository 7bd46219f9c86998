package com.company.product.services.autoupdate.core.call;

import com.company.product.services.authentication.user.model.User;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Schedules the product update.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplyScheduleSettingsRequest {
    /**
     * As "yyyy-MM-dd HH:mm" in the timezone below.
     */
    private String start;
    private String timezone;
    private User initiatedUser;
    /**
     * Whether all users are mailed about the upcoming update.
     */
    private Boolean notifyUsers;
}
