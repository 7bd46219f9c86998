/*
 * Non-transient event recording a failed login, with the username kept both in a field and in the
 * rendered localized description.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "218B3B5569C547778F06CAA7CA77C8F1",
    id = "user.login.failed",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR
    }
)
public class UserLoginFailedEvent extends AbstractEvent {

    private String username;

    public UserLoginFailedEvent(@N String username, @N String password, Object reason) {
        super();
        this.username = username;
        setL7Title("event.user.login.failed.title");
        // Only whether a password was supplied is rendered, through prettyBoolean, never its
        // value; the username passes through prettyEmpty and the reason through getReason.
        setL7Description("event.user.login.failed.text", RenderingUtils.prettyEmpty(username), RenderingUtils.prettyBoolean(password!=null), getReason(reason));
    }

    public String getUsername() {
        return username;
    }

    // Changes only the field; the description built in the constructor keeps the earlier username.
    public void setUsername(String username) {
        this.username = username;
    }
}
