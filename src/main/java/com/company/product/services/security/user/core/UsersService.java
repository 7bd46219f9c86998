package com.company.product.services.security.user.core;

import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.call.ActiveDcAppPasswordUsersRequest;
import com.company.product.services.security.user.core.call.AssignRoleForUsersRequest;
import com.company.product.services.security.user.core.call.AssignTenantRoleForADEntityRequest;
import com.company.product.services.security.user.core.call.ChangeUserPasswordRequest;
import com.company.product.services.security.user.core.call.ChangeUserProfileRequest;
import com.company.product.services.security.user.core.call.CreateLocalUserRequest;
import com.company.product.services.security.user.core.call.DeleteUsersRequest;
import com.company.product.services.security.user.core.call.DisableUsersRequest;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.security.user.core.call.SaveLocalUserRequest;
import com.company.product.services.security.user.core.call.UpdateADUserRequest;
import com.company.product.services.security.user.core.call.UpdateLocalUserRequest;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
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

    private static final int APP_PASSWORD_LENGTH = 24;
    private static final int BACKUP_CODE_COUNT = 10;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private EmailService emailService;

    /**
     * Users whose role changed while they may be logged in; their sessions reload the permissions.
     */
    private final Set<Long> permissionChangedUsers = ConcurrentHashMap.newKeySet();

    /**
     * Users disabled or deleted while they may be logged in; their sessions are logged out.
     */
    private final Set<Long> forcedLogoutUsers = ConcurrentHashMap.newKeySet();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void create(CreateLocalUserRequest request) throws UsersServiceException {
        try {
            if (isUsernameUsed(request.getUsername(), null)) {
                throw new UsersServiceException(Lang.get("services.user.username.used", request.getUsername()));
            }
            // A generated password is known to no one: it is sent to the user's email address.
            if (request.isGeneratePassword() && StringUtils.isBlank(request.getEmail())) {
                throw new UsersServiceException(Lang.get("services.user.generated.password.no.email", request.getUsername()));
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
            if (request.isGeneratePassword()) {
                emailService.sendEmail(new SendEmailRequest().setTo(request.getEmail())
                        .setSubject(Lang.get("services.user.generated.password.subject"))
                        .setMessage(Lang.get("services.user.generated.password.text", request.getUsername(), password)));
            }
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
                if (request.isDisable()) {
                    forcedLogoutUsers.add(id);
                    authenticationService.logoutUserSessions(id);
                }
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
                forcedLogoutUsers.add(id);
                authenticationService.logoutUserSessions(id);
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
                permissionChangedUsers.add(id);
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
        assertNotPairedDuringLogin(getUser(id).getTwoFaInfo());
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

    /**
     * Reports in res the users of a tenant being saved that clash with existing users: new users
     * whose login is taken, and edited users whose email another user has.
     */
    @Transactional(readOnly = true)
    public void validateUsersTenantData(List<UserDto> users, ValidateTenantInfoDto res, Long tenantDraftId) throws UsersServiceException {
        if (users == null) {
            return;
        }
        try {
            Set<String> draftLogins = new HashSet<>();
            Set<String> draftEmails = new HashSet<>();
            collectDraftReservations(tenantDraftId, draftLogins, draftEmails);
            for (UserDto user : users) {
                if (user == null || user.getUsername() == null) {
                    continue;
                }
                boolean isNew = user.getId() == null || user.getId() <= 0;
                boolean emailInDraft = user.getEmail() != null && draftEmails.contains(user.getEmail().trim().toLowerCase(Locale.ROOT));
                if (isNew) {
                    if (isLoginTaken(user.getUsername(), null) || draftLogins.contains(user.getUsername().toLowerCase(Locale.ROOT))
                            || emailInDraft) {
                        res.getFailedNewUsers().add(user.getUsername());
                    }
                } else if (isLoginTaken(user.getUsername(), user.getId())
                        || (user.getEmail() != null && isEmailUsed(user.getUsername(), user.getEmail(), user.getId()))
                        || emailInDraft) {
                    res.getFailedEditUsers().add(user.getUsername());
                }
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Adds, in lower case, the logins and emails of the new local users that the other tenant
     * wizards in progress hold in their drafts; the draft of the wizard asking is left out.
     */
    private void collectDraftReservations(Long tenantDraftId, Set<String> logins, Set<String> emails) {
        Gson gson = SerializationUtils.getSharedGsonInstance();
        for (TenantDraft draft : gr.getAll(TenantDraft.class)) {
            if (draft.getId().equals(tenantDraftId)) {
                continue;
            }
            addLowerCase(gson.fromJson(draft.getJsonNewUsernames(), List.class), logins);
            addLowerCase(gson.fromJson(draft.getJsonNewEmails(), List.class), emails);
        }
    }

    private static void addLowerCase(List<?> values, Set<String> target) {
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null) {
                target.add(value.toString().trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * The number of users of the role that are logged in now.
     */
    @Transactional(readOnly = true)
    public long getNumberUsersLogged(Long roleId) throws UsersServiceException {
        try {
            Set<Long> active = authenticationService.getActiveUserIds();
            if (active.isEmpty()) {
                return 0;
            }
            return gr.get(User.class, new ArrayList<>(active)).stream()
                    .filter(u -> u != null && u.getRole() != null && roleId.equals(u.getRole().getId()))
                    .count();
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Edits an Active Directory user: its description, role and whether it uses two-factor
     * authentication. A role changed for another user makes that user's sessions reload their
     * permissions.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateADUser(UpdateADUserRequest request) throws UsersServiceException {
        try {
            User user = getUser(request.getId());
            if (user.getType() != User.TYPE.ACTIVE_DIRECTORY) {
                throw new UsersServiceException(Lang.get("common.no.item"));
            }
            user.setDescription(request.getDescription());
            if (request.getRoleId() != null) {
                user.setRole(gr.get(Role.class, request.getRoleId()));
            }
            user.getTwoFaInfo().setEnabled(request.isTwoFaEnabled());
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.saveAndFlush(user);
            if (request.isRoleChanged()) {
                permissionChangedUsers.add(user.getId());
            }
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Gives the Active Directory groups a tenant ("0" or null for the master tenant) and a role; the
     * users logged in through them reload their permissions.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void assignTenantRoleForADGroupsOrUsers(AssignTenantRoleForADEntityRequest request) throws UsersServiceException {
        try {
            Role role = request.getRoleId() == null ? null : gr.get(Role.class, request.getRoleId());
            Tenant tenant = request.getTenantUuid() == null || "0".equals(request.getTenantUuid())
                    ? null : gr.getByUuid(Tenant.class, request.getTenantUuid());
            if (request.getAdGroupIds() == null) {
                return;
            }
            for (Long groupId : request.getAdGroupIds()) {
                ADGroup group = gr.get(ADGroup.class, groupId);
                if (group == null) {
                    continue;
                }
                gr.saveAndFlush(group.setRole(role).setTenant(tenant).setUpdated(DatetimeUtils.getCurrentDatetime()));
                for (User user : gr.getMultipleByAttribute(User.class, null, "adGroup", group)) {
                    gr.save(user.setRole(role).setTenant(tenant).setUpdated(DatetimeUtils.getCurrentDatetime()));
                    permissionChangedUsers.add(user.getId());
                }
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * A user that no longer exists, is disabled or deleted.
     */
    @Transactional(readOnly = true)
    public Boolean isUserInactive(Long id) {
        User user = id == null ? null : gr.get(User.class, id);
        return user == null || user.getState() != User.STATE.ENABLED || Boolean.TRUE.equals(user.getDeleted());
    }

    /**
     * Whether the user's permissions changed since the user last asked; asking resets it.
     */
    public boolean isPermissionChanged(Long id) {
        return id != null && permissionChangedUsers.remove(id);
    }

    /**
     * Whether the user was disabled or deleted while logged in; asking resets it.
     */
    public boolean checkForcedLogoutBeforeAndReset(Long id) {
        return id != null && forcedLogoutUsers.remove(id);
    }

    /**
     * Marks a user whose permissions changed while the user may be logged in.
     */
    public void markPermissionChanged(Long id) {
        permissionChangedUsers.add(id);
    }

    /**
     * The user finished setting up two-factor authentication with an authenticator: once the code
     * of the authenticator matches the secret key, it is turned on, with the authenticator as method
     * unless another was chosen, and new backup codes are made. Without a secret key set up, or with
     * a wrong code, nothing is turned on.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateTwoFaConfig(UpdateTwoFaInfoRequest request) throws UsersServiceException {
        try {
            User user = getUser(request.getId());
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            if (!twoFaInfo.isTwoFaConfigured()) {
                throw new UsersServiceException(Lang.get("services.user.twofa.not.configured"));
            }
            if (!isTimeBasedCode(twoFaInfo.getSecretKey(), request.getKeyCode())) {
                throw new UsersServiceException(Lang.get("services.user.twofa.invalid.code"));
            }
            List<String> backupCodes = new ArrayList<>();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < BACKUP_CODE_COUNT; i++) {
                backupCodes.add(String.format("%08d", random.nextInt(100_000_000)));
            }
            twoFaInfo.setEnabled(true).setBackupCodes(backupCodes);
            if (twoFaInfo.getMethodType() == null) {
                twoFaInfo.setMethodType(TwoFaInfo.TWO_FA_METHOD_TYPE.AUTHENTICATOR_APP);
            }
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.saveAndFlush(user);
            permissionChangedUsers.add(user.getId());
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Whether the code is the user's current time-based code or one of its backup codes; a backup
     * code is used up.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean verifyTwoFaCode(Long id, String code) throws UsersServiceException {
        try {
            User user = getUser(id);
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            if (twoFaInfo.isTwoFaConfigured() && isTimeBasedCode(twoFaInfo.getSecretKey(), code)) {
                return true;
            }
            List<String> backupCodes = twoFaInfo.getBackupCodes();
            if (code == null || !backupCodes.remove(code.trim())) {
                return false;
            }
            twoFaInfo.setBackupCodes(backupCodes);
            gr.saveAndFlush(user);
            return true;
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * RFC 6238 with HMAC-SHA1, 30-second steps and 6 digits; the step before and after the current
     * one are accepted too, for clocks that differ a little.
     */
    private static boolean isTimeBasedCode(String secretKey, String code) throws GeneralSecurityException {
        if (code == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(secretKey), "HmacSHA1"));
        long step = System.currentTimeMillis() / 30_000;
        for (long s = step - 1; s <= step + 1; s++) {
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(s).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            if (String.format("%06d", binary % 1_000_000).equals(code.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A login still waiting for its code may pair the user only while no pairing was confirmed
     * (updateTwoFaConfig, which makes the backup codes): it neither reads nor resets a confirmed one.
     */
    private static void assertNotPairedDuringLogin(TwoFaInfo twoFaInfo) throws UsersServiceException {
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        if (token != null && token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING
                && twoFaInfo.getBackupCodesValue() != null) {
            throw new UsersServiceException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * The key that pairs an authenticator app with the user: the secret key (Base32), created on
     * first use, and the otpauth URI that a QR code carries.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public HashMap<String, String> getPairingKey(Long id) throws UsersServiceException {
        try {
            User user = getUser(id);
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            assertNotPairedDuringLogin(twoFaInfo);
            if (!twoFaInfo.isTwoFaConfigured()) {
                byte[] secret = new byte[20];
                new SecureRandom().nextBytes(secret);
                twoFaInfo.setSecretKey(new Base32().encodeToString(secret).replace("=", ""));
                gr.saveAndFlush(user);
            }
            String issuer = VersionService.getProductVersion().getProductName();
            String label = URLEncoder.encode(issuer + ":" + user.getLogin(), StandardCharsets.UTF_8).replace("+", "%20");
            HashMap<String, String> result = new HashMap<>();
            result.put("secretKey", twoFaInfo.getSecretKey());
            result.put("qrCode", "otpauth://totp/" + label + "?secret=" + twoFaInfo.getSecretKey()
                    + "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20"));
            return result;
        } catch (UsersServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Gives the users a new random application password for active direct connect.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void generateActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
        try {
            SecureRandom random = new SecureRandom();
            for (Long id : request.getIds()) {
                User user = getUser(id);
                user.setActiveDcAppPassword(RandomStringUtils.random(APP_PASSWORD_LENGTH, 0, 0, true, true, null, random))
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(user);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void deleteActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
        try {
            for (Long id : request.getIds()) {
                User user = getUser(id);
                user.setActiveDcAppPassword(null).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(user);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * A text file with the login and application password of each user that has one, one user a
     * line; the caller removes the file after sending it.
     */
    @Transactional(readOnly = true)
    public File downloadActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
        try {
            StringBuilder content = new StringBuilder();
            for (Long id : request.getIds()) {
                User user = getUser(id);
                if (user.getActiveDcAppPassword() != null) {
                    content.append(user.getLogin()).append(": ").append(user.getActiveDcAppPassword()).append(System.lineSeparator());
                }
            }
            File file = File.createTempFile("app-passwords-", ".txt");
            Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }
}
