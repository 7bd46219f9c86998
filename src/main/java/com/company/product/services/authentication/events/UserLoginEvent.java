package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user logged in.
 */
@EventObject(uuid = "B9C83AE44C35BC1CFD9D2A74F46041AF", id = "user.login", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class UserLoginEvent extends AbstractEvent {
    private final String username;

    public UserLoginEvent(String username) {
        this.username = username;
        setL7Title("event.user.login.title");
        setL7Description("event.user.login.text", username);
    }

    public String getUsername() {
        return username;
    }
}
