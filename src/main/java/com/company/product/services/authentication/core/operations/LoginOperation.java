package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.call.AdLoginResponse;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Logs a user in: the caller must not be throttled, the user must exist, be enabled and give its password (the built-in
 * administrator gives none while it has none set; an Active Directory user gives the password of its domain); the user's security
 * token then becomes the current authentication, pending the second factor when the user has one.
 */
@Component
public class LoginOperation extends AbstractAuthenticationOperation {

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private ADDomainService adDomainService;

    @Autowired
    private LdapManagementService ldapManagementService;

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

        if (user == null && LdapManagementService.isDomainAccount(request.getUsername())) {
            AdLoginResponse adLogin = new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) loginToDomain(request);
                }
            }.runAsMasterSystemNoException();
            // A failure that the domain's checks did not answer leaves the login refused as a wrong name or password.
            if (adLogin != null && !adLogin.isSuccess()) {
                requestThrottlingService.registerFailure(callerId);
                alerter.eventWarning(EventConstants.SOURCE.DEFAULT, new UserLoginFailedEvent(request.getUsername(), request.getPassword(),
                        adLogin.getPrematureLoginResponse().getReason()));
                return adLogin.getPrematureLoginResponse();
            }
            user = adLogin == null ? null : adLogin.getTargetUser();
        }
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
     * The second step of a two-factor login: the session's pending login passes when the code is the user's current time-based code
     * or one of its backup codes, which is then used up; the user's token then holds the permissions of its role.
     */
    public LoginResponse runWithTwoFa(LoginWithTwoFaRequest request) {
        String callerId = createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, request.getCallerIdentifier());
        CanTryResponse canTry = requestThrottlingService.canRequest(callerId);
        if (!canTry.isPossible()) {
            return LoginResponse.failBlockedWait(Lang.get("services.auth.login.blocked.wait", canTry.getSecondsLeft()));
        }
        UserAuthenticationToken pending = AuthenticationInfoService.getUserAuthentication();
        if (pending == null || pending.getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
            return LoginResponse.fail2fa(Lang.get("services.auth.login.2fa.not.pending"));
        }
        User user = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) (usersService.verifyTwoFaCode(pending.getUserId(), request.getKeyCode()) ? userService.getById(pending.getUserId()) : null);
            }
        }.runAsMasterSystemNoException();
        if (user == null) {
            requestThrottlingService.registerFailure(callerId);
            return LoginResponse.fail2fa(Lang.get("services.user.twofa.invalid.code"));
        }
        requestThrottlingService.reset(callerId);

        applySecurityToken(ManageSecurityTokenOperation.collectSecurityTokensFrom(user, getTenantUuid(user), pending.getFirstLogin(),
                authenticationInfoService.getRole(user), UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PASSED));
        alerter.l7info("services.auth.login.2fa.passed", user.getLogin(), request.getSourceHost());
        return LoginResponse.success(Boolean.TRUE.equals(user.getFirstLogin()), authenticationInfoService.getLoggedUserInfoCurrent(),
                configurationInfoService.isBackupServiceConfigured() && configurationInfoService.isTransporterServiceConfigured());
    }

    /**
     * An Active Directory user logs in through the directory of its domain: the domain controller must take the name and password,
     * and the user must have been brought in from that domain by its groups.
     */
    private AdLoginResponse loginToDomain(LoginRequest request) throws Exception {
        ADDomain domain = adDomainService.getActiveDomainByUserName(request.getUsername());
        if (domain == null) {
            return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failDomainIncorrect(Lang.get("services.auth.login.invalid.credentials")));
        }
        String ldapServer = ldapManagementService.getLdapServer(domain.getDomainName(), domain.getPreferredDc(), domain.isUseLdaps());
        if (ldapServer == null) {
            return new AdLoginResponse().setPrematureLoginResponse(
                    LoginResponse.failDomainNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.reachable")));
        }
        String username = LdapManagementService.extractUsernameAndDomain(request.getUsername()).getOne();
        LdapAuthenticateResponse authenticated = ldapManagementService.authenticate(new LdapConnectionInfo(ldapServer, domain.getDomainName(),
                username, request.getPassword(), ldapManagementService.getFollowReferralsModeOption()));
        if (!authenticated.isSuccess()) {
            return new AdLoginResponse().setPrematureLoginResponse(authenticated.getResult() == LdapAuthenticateResponse.RESULT.DC_NOT_REACHABLE
                    ? LoginResponse.failDomainNotReachable(authenticated.getReason()) : LoginResponse.failOther(authenticated.getReason()));
        }
        authenticated.getConnection().close();
        for (User user : userService.getByLoginIgnoreCase(username + "@" + domain.getDomainName())) {
            if (user.getType() == User.TYPE.ACTIVE_DIRECTORY) {
                return new AdLoginResponse().setTargetUser(user);
            }
        }
        return new AdLoginResponse().setPrematureLoginResponse(
                LoginResponse.failUserNotBelongToGroup(Lang.get("services.auth.ad.login.user.not.in.group")));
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
