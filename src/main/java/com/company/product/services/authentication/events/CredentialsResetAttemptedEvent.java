/*
 * Non-transient event recording an attempt to reset credentials, whose localized title and
 * description are filled entirely from the constructor arguments.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "8A9E9EF63CFDB640013CFE1CCFC60001",
    id = "user.credentials.reset.attempt",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class CredentialsResetAttemptedEvent extends AbstractEvent {
    public CredentialsResetAttemptedEvent(String identifier, String searchString, boolean emailBased) {
        super();
        setL7Title("event.user.default.credentials.reset.attempt.title", searchString);
        // The description receives the identifier and a nested i18n key, the .text.1 variant when
        // emailBased is true and .text.2 otherwise, while the title gets only the search string.
        setL7Description("event.user.default.credentials.reset.attempt.text", 
                identifier,
                emailBased?
                    I18nKeyUtils.i18nKey("event.user.default.credentials.reset.attempt.text.1"):
                    I18nKeyUtils.i18nKey("event.user.default.credentials.reset.attempt.text.2")
        );
    }
}
