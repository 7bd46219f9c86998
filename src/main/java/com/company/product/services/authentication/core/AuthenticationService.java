package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The logged-in user and the built-in users, request throttling, and the ending of sessions that
 * were logged out everywhere or stayed inactive too long.
 */
@Service
public class AuthenticationService {

    public enum REQUEST_TYPE {
        LOGIN,
        LOGIN_2FA
    }

    /**
     * A session without a request for this long is logged out.
     */
    static final long INACTIVITY_TIMEOUT_MILLIS = 60L * 60 * 1000;

    @Autowired
    private UserService userService;

    @Autowired
    private RequestThrottlingService requestThrottlingService;

    private final Map<String, Long> lastActivity = new ConcurrentHashMap<String, Long>();

    /**
     * The user of each session that made a request, kept as long as its activity is.
     */
    private final Map<String, Long> sessionUsers = new ConcurrentHashMap<String, Long>();

    /**
     * Sessions logged in before this moment are logged out on their next request.
     */
    private volatile long sessionsValidFrom;

    /**
     * Sessions of a user logged in before the user's moment here are logged out on their next
     * request.
     */
    private final Map<Long, Long> userSessionsValidFrom = new ConcurrentHashMap<Long, Long>();

    public CanTryResponse canRequest(REQUEST_TYPE requestType, String callIdentifier) {
        return requestThrottlingService.canRequest(requestType + "_" + callIdentifier);
    }

    /**
     * The built-in administrator may log in with the default credentials only while no password
     * has been set for it.
     */
    @RunAsMasterTenant
    public CanUseDefaultCredentialsResponse canUseDefaultCredentials() throws AuthenticationServiceException {
        User admin = getMasterAdmin();
        CanUseDefaultCredentialsResponse response = new CanUseDefaultCredentialsResponse();
        if (admin != null && admin.getPasswordHash() == null) {
            response.setUser(admin).setDefaultLogin(admin.getLogin());
        }
        return response;
    }

    @RunAsMasterTenant
    public User getLoggedUser() throws AuthenticationServiceException {
        Long userId = AuthenticationInfoService.getCurrentUserId();
        if (userId == null) {
            throw new AuthenticationServiceException(Lang.get("services.auth.security.user.not.auth"));
        }
        return getUser(userId);
    }

    public static boolean isCurrentUser(Long userId) {
        return userId != null && userId.equals(AuthenticationInfoService.getCurrentUserId());
    }

    @RunAsMasterTenant
    public String getLogin(Long userId) throws AuthenticationServiceException {
        User user = getUser(userId);
        return user != null ? user.getLogin() : null;
    }

    @RunAsMasterTenant
    public User getSystemUser() throws AuthenticationServiceException {
        return getFirstOfType(User.TYPE.SYSTEM);
    }

    @RunAsMasterTenant
    public User getHttpProxyUser() throws AuthenticationServiceException {
        return getFirstOfType(User.TYPE.HTTP_PROXY);
    }

    /**
     * The oldest enabled user of the master tenant with an email address, or null.
     */
    @RunAsMasterTenant
    public User getOldestMasterTenantUserWithEmail() throws AuthenticationServiceException {
        try {
            for (User.TYPE type : new User.TYPE[] {User.TYPE.ADMIN, User.TYPE.NORMAL, User.TYPE.ACTIVE_DIRECTORY}) {
                for (User user : userService.getByTenantAndType("0", type)) {
                    if (user.getState() == User.STATE.ENABLED && user.getEmail() != null && !user.getEmail().trim().isEmpty()) {
                        return user;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * The enabled local (not Active Directory) users of the tenant.
     */
    @RunAsMasterTenant
    public List<User> collectLocalUsers(String tid) throws AuthenticationServiceException {
        try {
            List<User> users = new ArrayList<User>();
            for (User.TYPE type : new User.TYPE[] {User.TYPE.ADMIN, User.TYPE.NORMAL}) {
                for (User user : userService.getByTenantAndType(tid, type)) {
                    if (user.getState() == User.STATE.ENABLED) {
                        users.add(user);
                    }
                }
            }
            return users;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public String getApplicationPassword(Long userId) throws UserServiceException {
        User user = userService.getById(userId);
        if (user == null) {
            throw new UserServiceException("no user " + userId);
        }
        return user.getActiveDcAppPassword();
    }

    /**
     * Every session logged in until now is logged out on its next request.
     */
    public void logoutAllUserSessions() {
        sessionsValidFrom = System.currentTimeMillis();
        lastActivity.clear();
        sessionUsers.clear();
    }

    /**
     * Every session of the user logged in until now (the user was disabled or deleted) is logged
     * out on its next request.
     */
    public void logoutUserSessions(Long userId) {
        userSessionsValidFrom.put(userId, System.currentTimeMillis());
    }

    /**
     * The ids of the users with a session whose last request lies within the inactivity timeout.
     */
    public Set<Long> getActiveUserIds() {
        long now = System.currentTimeMillis();
        Set<Long> result = new HashSet<Long>();
        for (Map.Entry<String, Long> entry : sessionUsers.entrySet()) {
            Long last = lastActivity.get(entry.getKey());
            if (last != null && now - last <= INACTIVITY_TIMEOUT_MILLIS) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Records the request of the current session and tells whether the session has to be logged
     * out: it or its user was logged out everywhere after it logged in, or it had no request for
     * longer than the inactivity timeout.
     */
    public boolean logoutIfInactive() throws AuthenticationServiceException {
        UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
        if (auth == null || PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(auth.getUserId())) {
            return false;
        }
        try {
            String sessionId = AuthenticationInfoService.getUserSessionId();
            long now = System.currentTimeMillis();
            DateTime firstLogin = auth.getFirstLogin();
            long validFrom = Math.max(sessionsValidFrom, userSessionsValidFrom.getOrDefault(auth.getUserId(), 0L));
            if (firstLogin != null && firstLogin.getMillis() < validFrom) {
                lastActivity.remove(sessionId);
                sessionUsers.remove(sessionId);
                return true;
            }
            Long last = lastActivity.put(sessionId, now);
            if (last != null && now - last > INACTIVITY_TIMEOUT_MILLIS) {
                lastActivity.remove(sessionId);
                sessionUsers.remove(sessionId);
                return true;
            }
            sessionUsers.put(sessionId, auth.getUserId());
            return false;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    private User getUser(Long userId) throws AuthenticationServiceException {
        try {
            return userService.getById(userId);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    private User getFirstOfType(User.TYPE type) throws AuthenticationServiceException {
        try {
            List<User> users = userService.getByType(type);
            return users.isEmpty() ? null : users.get(0);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    private User getMasterAdmin() throws AuthenticationServiceException {
        List<User> admins = userService.getByTenantAndType("0", User.TYPE.ADMIN);
        return admins.isEmpty() ? null : admins.get(0);
    }
}
