package com.company.product.services.notification.message.core;

import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * The settings of the email notifications about events: what is sent to whom, and how often.
 */
@Component
public class MessageNotificationSettingsResolver extends AbstractSettingResolver {

    static final String RECIPIENT_LIST = "system.email.recipient.list";
    static final String SEND_ERRORS = "system.email.notifications.send.errors";
    static final String SEND_WARNINGS = "system.email.notifications.send.warnings";
    static final String LIMIT = "system.email.notifications.limit";
    static final String FREQUENCY = "system.email.notifications.frequency";
    static final String PER_HOUR = "system.email.notifications.per.hour";
    static final String IN_CURRENT_HOUR = "system.email.notifications.in.current.hour";
    static final String LAST_CREATION_DATETIME = "system.email.last.creation.datetime";
    static final String SKIPPED_EVENTS = "system.event.skip.creating.event.list";

    private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set(
            RECIPIENT_LIST, SEND_ERRORS, SEND_WARNINGS, LIMIT, FREQUENCY, PER_HOUR);

    @Override
    protected Set<String> getMonitoredSettings() {
        return MONITORED_SETTINGS;
    }

    public String getRecipientsAddress() {
        return (String) getSettingValue(RECIPIENT_LIST);
    }

    public Boolean isSendErrors() {
        return Boolean.parseBoolean((String) getSettingValue(SEND_ERRORS));
    }

    public Boolean isSendWarnings() {
        return Boolean.parseBoolean((String) getSettingValue(SEND_WARNINGS));
    }

    public Boolean isLimitEmailNotification() {
        return Boolean.parseBoolean((String) getSettingValue(LIMIT));
    }

    /**
     * Minutes between digest emails, or null when not set.
     */
    public Integer getEmailNotificationFrequency() {
        return toInteger(getSettingValue(FREQUENCY));
    }

    public Integer getEmailNotificationsPerHour() {
        return toInteger(getSettingValue(PER_HOUR));
    }

    public Integer getEmailNotificationsInCurrentHour() {
        return toInteger(getSettingValue(IN_CURRENT_HOUR));
    }

    /**
     * When the last digest email was made, or null when none was.
     */
    public DateTime getEmailLastCreationDateTime() {
        String value = (String) getSettingValue(LAST_CREATION_DATETIME);
        return StringUtils.isBlank(value) ? null : DateTime.parse(value);
    }

    /**
     * The names of the events that no email is made for; separated by whitespace, ';' or ','.
     */
    public List<String> getSkippedEventNameList() {
        String value = (String) getSettingValue(SKIPPED_EVENTS);
        return StringUtils.isBlank(value) ? Collections.emptyList() : Arrays.asList(value.trim().split("[\\s;,]+"));
    }

    private static Integer toInteger(Object value) {
        return value == null || StringUtils.isBlank((String) value) ? null : Integer.valueOf(((String) value).trim());
    }
}
