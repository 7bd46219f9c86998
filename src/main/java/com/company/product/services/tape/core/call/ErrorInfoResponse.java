package com.company.product.services.tape.core.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * What a failed tape action comes to: the alert text to show, and the alarm to raise.
 */
public class ErrorInfoResponse {

    private final String alert;
    private final BasicEvent alarm;

    public ErrorInfoResponse(String alert, BasicEvent alarm) {
        this.alert = alert;
        this.alarm = alarm;
    }

    public String getAlert() {
        return alert;
    }

    public BasicEvent getAlarm() {
        return alarm;
    }

    /**
     * The alarm's description, or the alert text when there is no alarm.
     */
    public String getAlarmDescription() {
        return alarm instanceof AbstractEvent ? ((AbstractEvent) alarm).getDescription() : alert;
    }
}
