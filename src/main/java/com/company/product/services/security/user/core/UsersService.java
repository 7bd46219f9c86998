package com.company.product.services.security.user.core;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.call.AssignRoleForUsersRequest;
import com.company.product.services.security.user.core.call.ChangeUserPasswordRequest;
import com.company.product.services.security.user.core.call.ChangeUserProfileRequest;
import com.company.product.services.security.user.core.call.CreateLocalUserRequest;
import com.company.product.services.security.user.core.call.DeleteUsersRequest;
import com.company.product.services.security.user.core.call.DisableUsersRequest;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.security.user.core.call.SaveLocalUserRequest;
import com.company.product.services.security.user.core.call.UpdateLocalUserRequest;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages the users of the product: local users are created, edited, disabled and deleted here,
 * along with their roles, passwords and two-factor settings. Deleted users are kept with the
 * DELETED state.
 */
@Service
public class UsersService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void create(CreateLocalUserRequest request) throws UsersServiceException {
        try {
            if (isUsernameUsed(request.getUsername(), null)) {
                throw new UsersServiceException(Lang.get("services.user.username.used", request.getUsername()));
            }
            String password = request.isGeneratePassword()
                    ? RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom()) : request.getPassword();
            User user = new User(RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom()))
                    .setLogin(request.getUsername())
                    .setType(User.TYPE.NORMAL)
                    .setState(User.STATE.ENABLED)
                    .setDeleted(false)
                    .setFirstLogin(true)
                    .setLoggedInCount(0)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setTwoFaInfo(new TwoFaInfo().setEnabled(false));
            fill(user, request);
            user.updatePassword(password);
            gr.saveAndFlush(user);
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLocalUser(UpdateLocalUserRequest request) throws UsersServiceException {
        try {
            User user = getUser(request.getId());
            if (isUsernameUsedByAnotherUser(request.getUsername(), user.getId())) {
                throw new UsersServiceException(Lang.get("services.user.username.used", request.getUsername()));
            }
            user.setLogin(request.getUsername());
            fill(user, request);
            if (request.getPassword() != null) {
                user.updatePassword(request.getPassword());
            }
            user.getTwoFaInfo().setEnabled(request.isTwoFaEnabled());
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.saveAndFlush(user);
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void disableUsers(DisableUsersRequest request) throws UsersServiceException {
        try {
            for (Long id : request.getIds()) {
                User user = getUser(id);
                user.setState(request.isDisable() ? User.STATE.DISABLED : User.STATE.ENABLED).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(user);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void deleteUsers(DeleteUsersRequest request) throws UsersServiceException {
        try {
            for (Long id : request.getIds()) {
                User user = getUser(id);
                user.setState(User.STATE.DELETED).setDeleted(true).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(user);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void assignRoleForUsers(AssignRoleForUsersRequest request) throws UsersServiceException {
        try {
            Role role = gr.get(Role.class, request.getRoleId());
            for (Long id : request.getIds()) {
                User user = getUser(id);
                user.setRole(role).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(user);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void changeLocalUserProfile(ChangeUserProfileRequest request) throws UsersServiceException {
        try {
            User user = getUser(request.getId());
            user.setFullName(request.getName()).setEmail(request.getEmail()).setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.saveAndFlush(user);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * The current password must match before the new one is stored.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void changeLocalUserPassword(ChangeUserPasswordRequest request) throws UsersServiceException {
        try {
            User user = getUser(request.getId());
            if (!user.isCorrectPassword(request.getCurrentPassword())) {
                throw new UsersServiceException(Lang.get("common.error.invalid.password"));
            }
            user.updatePassword(request.getNewPassword()).setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.saveAndFlush(user);
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Whether a user other than the one called oldUsername already has the login, ignoring case.
     */
    @Transactional(readOnly = true)
    public boolean isUsernameUsed(String username, String oldUsername) {
        if (username == null || username.equalsIgnoreCase(oldUsername)) {
            return false;
        }
        return isLoginTaken(username, null);
    }

    /**
     * Whether a user other than the one with the id (or the login) already has the email.
     */
    @Transactional(readOnly = true)
    public boolean isEmailUsed(String username, String email, Long userId) {
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        for (User user : gr.getMultipleByAttribute(User.class, Restriction.ignoreCaseEq(), "email", email.trim())) {
            if (user.getState() != User.STATE.DELETED && !user.getId().equals(userId) && !user.getLogin().equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a user other than the one with the id already has the login, ignoring case. A failed
     * lookup throws, so that callers can refuse rather than guess.
     */
    @Transactional(readOnly = true)
    public boolean isUsernameUsedByAnotherUser(String login, Long userId) throws UsersServiceException {
        try {
            return isLoginTaken(login, userId);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isEmailUsedByAnotherUser(String email, Long userId) throws UsersServiceException {
        try {
            return isEmailUsed(null, email, userId);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    private boolean isLoginTaken(String login, Long userId) {
        for (User user : gr.getMultipleByAttribute(User.class, Restriction.ignoreCaseEq(), "login", login)) {
            if (user.getState() != User.STATE.DELETED && !user.getId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void enableTwoFa(EnableTwoFaRequest request) throws UsersServiceException {
        try {
            for (Long id : request.getIds()) {
                User user = getUser(id);
                user.getTwoFaInfo().setEnabled(request.isEnable());
                gr.saveAndFlush(user);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateTwoFaVerifyMethod(Long id, TwoFaInfo.TWO_FA_METHOD_TYPE methodType) throws UsersServiceException {
        try {
            User user = getUser(id);
            user.getTwoFaInfo().setMethodType(methodType);
            gr.saveAndFlush(user);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Whether the calling user already has two-factor authentication enabled and set up.
     */
    @Transactional(readOnly = true)
    public boolean isTwoFaAlreadyApplied() throws UsersServiceException {
        User user = getUser(AuthenticationInfoService.getCurrentUserId());
        return user.getTwoFaInfo().isEnabled() && user.getTwoFaInfo().isTwoFaConfigured();
    }

    /**
     * Forgets the secret key and backup codes, so the user sets two-factor authentication up again.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public User resetTwoFaConfig(Long id) throws UsersServiceException {
        try {
            User user = getUser(id);
            user.getTwoFaInfo().setSecretKey(null).setBackupCodes(null).setEmailStatus(null);
            gr.saveAndFlush(user);
            return user;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    private User getUser(Long id) throws UsersServiceException {
        User user = id == null ? null : gr.get(User.class, id);
        if (user == null || user.getState() == User.STATE.DELETED) {
            throw new UsersServiceException(Lang.get("common.no.item"));
        }
        return user;
    }

    private void fill(User user, SaveLocalUserRequest request) {
        user.setFullName(request.getName())
                .setEmail(request.getEmail())
                .setDescription(request.getDescription());
        if (request.getRoleId() != null) {
            user.setRole(gr.get(Role.class, request.getRoleId()));
        }
        if (request.getTenantUuid() != null) {
            user.setTenant("0".equals(request.getTenantUuid()) ? null : gr.getByUuid(Tenant.class, request.getTenantUuid()));
        }
    }
}
