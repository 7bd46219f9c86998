package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Logs a local user in: the caller must not be throttled, the user must exist, be enabled and give its password (the built-in
 * administrator gives none while it has none set); the user's security token then becomes the current authentication, pending the
 * second factor when the user has one.
 */
@Component
public class LoginOperation extends AbstractAuthenticationOperation {

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    public LoginResponse run(LoginRequest request) {
        String callerId = createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN, request.getCallerIdentifier());
        CanTryResponse canTry = requestThrottlingService.canRequest(callerId);
        if (!canTry.isPossible()) {
            return LoginResponse.failBlockedWait(Lang.get("services.auth.login.blocked.wait", canTry.getSecondsLeft()));
        }

        User user = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) findUser(request);
            }
        }.runAsMasterSystemNoException();

        if (user == null) {
            requestThrottlingService.registerFailure(callerId);
            return fail(request, Lang.get("services.auth.login.invalid.credentials"));
        }
        requestThrottlingService.reset(callerId);
        if (user.isDisabled()) {
            return LoginResponse.failUserDisabled(Lang.get("services.auth.login.user.disabled"));
        }

        String tenantUuid = getTenantUuid(user);
        Role role = authenticationInfoService.getRole(user);
        boolean twoFa = user.getTwoFaInfo() != null && user.getTwoFaInfo().isEnabled();
        UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, tenantUuid, DatetimeUtils.getCurrentDatetime(), role,
                twoFa ? UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING : UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
        applySecurityToken(token);

        boolean firstTime = Boolean.TRUE.equals(user.getFirstLogin());
        boolean productConfigured = configurationInfoService.isBackupServiceConfigured() && configurationInfoService.isTransporterServiceConfigured();
        alerter.l7info("services.auth.login.success", user.getLogin(), request.getSourceHost());
        return twoFa
                ? LoginResponse.login2fa(firstTime, authenticationInfoService.getLoggedUserInfoCurrent(), productConfigured)
                : LoginResponse.success(firstTime, authenticationInfoService.getLoggedUserInfoCurrent(), productConfigured);
    }

    /**
     * The local user of that login whose password matches, or null.
     */
    private User findUser(LoginRequest request) throws Exception {
        List<User> users = userService.getByLoginIgnoreCase(request.getUsername());
        for (User user : users) {
            if (user.getType() != User.TYPE.ADMIN && user.getType() != User.TYPE.NORMAL) {
                continue;
            }
            boolean noPassword = request.getPassword() == null || request.getPassword().isEmpty();
            if (user.getPasswordHash() == null
                    ? noPassword && authenticationService.canUseDefaultCredentials().getUser() != null
                            && user.getId().equals(authenticationService.canUseDefaultCredentials().getUser().getId())
                    : !noPassword && user.isCorrectPassword(request.getPassword())) {
                return user;
            }
        }
        return null;
    }

    private LoginResponse fail(LoginRequest request, String reason) {
        alerter.eventWarning(EventConstants.SOURCE.DEFAULT, new UserLoginFailedEvent(request.getUsername(), request.getPassword(), reason));
        return LoginResponse.failOther(reason);
    }
}
