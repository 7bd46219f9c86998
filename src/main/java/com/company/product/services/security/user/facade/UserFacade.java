/*
 * Exposes user management as a remoting service. Most public operations first run a caller check
 * from the security check service. Each one then builds a call object for the users service, the
 * data mining service or the reporting service, and wraps any throwable from that work in
 * UserManagementException. Reads go through the generic resolver inside read blocks, often as
 * master tenant or as the system user. Private converters map User entities and mined UserInfoDto
 * rows into API DTOs. The tenant scope from the cross-tenant guard narrows list queries, and most
 * two-factor operations act only on the caller's own account.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.twofa.call.BackupCodePdfExportRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoResponse;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.api.services.userrole.user.UserManagement;
import com.company.product.api.services.userrole.user.UserManagementException;
import com.company.product.api.services.userrole.user.call.UserListRequest;
import com.company.product.api.services.userrole.user.dto.ADGroupsUsersDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserPasswordDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserProfileDto;
import com.company.product.api.services.userrole.user.dto.UserBasicInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.api.services.userrole.user.dto.UserPermissionAndStatusDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;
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
import com.company.product.services.security.user.mining.UserDataMiningService;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.call.GetUserListResponse;
import com.company.product.services.security.user.mining.dto.UserInfoDto;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * Spring bean that implements the UserManagement API. Its methods are published through the
 * remoting layer, and the Secured annotations require the caller to hold at least one of the
 * listed authorities.
 */
@Service
@RemotingApiAction(UserManagement.class)
public class UserFacade implements UserManagement {

    /**
     * Generic resolver used for read blocks, entity loading and reattaching lazily held related
     * entities to the current read.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Backs getListUsers with mined UserInfoDto rows and a separate total, instead of entity
     * queries.
     */
    @Autowired
    private UserDataMiningService userDataMiningService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private AuthenticationInfoService authenticationInfoService;
    @Autowired
    private ReportingService reportingService;
    @Autowired
    private ADDomainService adDomainService;
    /**
     * Holds the per-user access checks. Methods call them before their try block, so whatever
     * these checks throw reaches the caller without being wrapped.
     */
    @Autowired
    private UserFacadeSecurityCheckService userFacadeSecurityCheckService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Sent in list results in place of an existing active dc app password, so the client only
     * learns whether one is set.
     */
    private static final String MASKED_SECRET = "********";

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT", "PERMISSION_VIEW_PROFILE"})
    @RunAsMasterTenant
    public UserDto getUser(final Long id) throws UserManagementException {
        // The access check runs before anything is loaded; self is computed here, outside the read
        // block, from the caller's identity.
        userFacadeSecurityCheckService.assertReadable(id);
        final boolean self = AuthenticationService.isCurrentUser(id);
        try {
            // A one-element array lets the lambda below hand its result out, since locals captured
            // by a lambda must be effectively final.
            final UserDto[] userDto = new UserDto[1];
            gr.read(() -> {
                User user = gr.get(User.class, id);
                userDto[0] = toDto(user);
                // Backup codes are copied only when the caller reads their own account. toDto
                // never sets them, so other readers get the 2FA info without codes.
                if (self) {
                    userDto[0].getTwoFaInfo().setBackupCodes(user.getTwoFaInfo().getBackupCodes());
                }
            });

            return userDto[0];
        } catch (Throwable t) {
            // Covers failures from the read block and from toDto, for example a null user if the
            // id does not resolve.
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public ListResponse<UserBasicInfoDto> listUsers(final UserListRequest request) throws UserManagementException {
        try {
            // A null request or a missing filter starts from an empty filter. A supplied filter is
            // changed in place by the criteria added below.
            DataFilter filter = request == null || request.getFilter() == null ? new DataFilter() : request.getFilter();
            // Three NEQ criteria always apply: deleted users, the system group and the HTTP proxy
            // group are never listed, whatever the caller's filter says.
            filter.getCriteria().add(new DataFilterCriterion()
                    .setName(UserFilter.STATUS.toString())
                    .setType(DataFilterCriterion.TYPE.NEQ)
                    .setValue(User.STATE.DELETED.toString()));
            filter.getCriteria().add(new DataFilterCriterion()
                    .setName(UserFilter.GROUP.toString())
                    .setType(DataFilterCriterion.TYPE.NEQ)
                    .setValue(User.TYPE.SYSTEM.toString()));
            filter.getCriteria().add(new DataFilterCriterion()
                    .setName(UserFilter.GROUP.toString())
                    .setType(DataFilterCriterion.TYPE.NEQ)
                    .setValue(User.TYPE.HTTP_PROXY.toString()));
            // A non-null scope means the caller is confined to one tenant, so an EQ tenant
            // criterion pins the result to it. A null scope leaves tenants unrestricted.
            String tenantScope = CrossTenantAccessGuard.enforcedTenantScope();
            if (tenantScope != null) {
                filter.getCriteria()
                        .add(new DataFilterCriterion()
                                .setName(UserFilter.TENANT.toString())
                                .setType(DataFilterCriterion.TYPE.EQ)
                                .setValue(tenantScope));
            }
            // The entity query runs as master tenant so users of every tenant are reachable. The
            // criteria above are the only tenant limit.
            ListResult list = new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Unchecked cast: execute is generic, so the resolver's ListResult is returned
                    // as T and assigned back to ListResult.
                    return (T) gr.getList(User.class, FilterUtils.convertCriteria(UserFilter.class, filter));
                }
            }.runAsMasterNoException();

            List<UserBasicInfoDto> collect = toDtoUsers(list.getList());
            // The total comes from the query's total count, not from the page size, so paging
            // keeps working. It is narrowed to int here.
            return new ListResponse<>(collect, list.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public ListResponse<UserBasicInfoDto> getListUsers(UserListRequest request) throws UserManagementException {
        try {
            // A null scope is taken as the master tenant context. In that case the tenant id comes
            // from the filter's tenant criterion, otherwise from the scope itself.
            String tenantScope = CrossTenantAccessGuard.enforcedTenantScope();
            // The request and its filter must be non-null here, since createGetUserListRequest
            // reads the filter's criteria without a check.
            GetUserListRequest cri = createGetUserListRequest(request, tenantScope == null, tenantScope);
            GetUserListResponse userInfoListDto = userDataMiningService.listUsers(cri);
            // Each mined row becomes a UserBasicInfoDto, and the master tenant flag decides how
            // role names are rendered.
            List<UserBasicInfoDto> collect = userInfoListDto.getData().stream().map(user -> toDto(cri.isMasterTenant(), user)).collect(Collectors.toList());
            return new ListResponse<>(collect, userInfoListDto.getTotal());
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public void createLocalUser(UserDto instance) throws UserManagementException {
        // The target tenant must be within the caller's scope, and the chosen role must be usable
        // in that tenant, before anything is created.
        userFacadeSecurityCheckService.assertTenantInScope(instance.getTenantUuid());
        userFacadeSecurityCheckService.assertRoleApplicable(instance.getRoleId(), instance.getTenantUuid());
        try {
            // Password rules are skipped only when the service is asked to generate the password.
            // Either a valid password or the generate flag is required.
            if (!CommonUtils.isPasswordValid(instance.getPassword()) && !instance.isGeneratePassword()) {
                // Thrown inside the try, so the catch below wraps it in another
                // UserManagementException. The same happens to every validation exception in these
                // methods.
                throw new UserManagementException(Lang.get("common.error.invalid.password"));
            }
            // Uses this class's own isEmailExist. The id is passed so the user's current address
            // is not counted against them when an id is set.
            if (isEmailExist(instance.getUsername(), instance.getEmail(), instance.getId())) {
                throw new UserManagementException(Lang.get("services.user.email.has.been.used"));
            }
            // Local users cannot be added to a remote tenant; the message carries the tenant uuid.
            if (MultitenancyInfoService.isRemoteTenant(instance.getTenantUuid())) {
                throw new UserManagementException(Lang.get("services.msp.add.local.user.error", instance.getTenantUuid()));
            }
            CreateLocalUserRequest request = new CreateLocalUserRequest();

            request.setUsername(instance.getUsername());
            request.setGeneratePassword(instance.isGeneratePassword());

            // The shared fields go through fillData, the same way other SaveLocalUserRequest
            // subtypes are filled; username and the generate flag are set above.
            fillData(instance, request);
            usersService.create(request);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public void updateLocalUser(UserDto instance) throws UserManagementException {
        // The caller must be the user or manage them. The role check uses the tenant the stored
        // user belongs to, not a tenant sent by the client.
        userFacadeSecurityCheckService.assertSelfOrManaged(instance.getId());
        userFacadeSecurityCheckService.assertRoleApplicable(instance.getRoleId(), userFacadeSecurityCheckService.resolveUserTenantUuid(instance.getId()));
        try {
            // A null password skips validation and is passed on as null. Any non-null value must
            // pass the password rules.
            if (instance.getPassword() != null && !CommonUtils.isPasswordValid(instance.getPassword())) {
                throw new UserManagementException(Lang.get("common.error.invalid.password"));
            }
            if (isEmailExist(instance.getUsername(), instance.getEmail(), instance.getId())) {
                throw new UserManagementException(Lang.get("services.user.email.has.been.used"));
            }
            UpdateLocalUserRequest request = new UpdateLocalUserRequest();
            request.setId(instance.getId())
                    .setUsername(instance.getUsername())
                    .setName(instance.getName())
                    .setEmail(instance.getEmail())
                    .setDescription(instance.getDescription())
                    .setRoleId(instance.getRoleId())
                    .setPassword(instance.getPassword());
            // When the role changed, the two flags split by caller: editing yourself asks the
            // service to apply permissions, and editing someone else marks the role as changed.
            if (instance.isRoleChanged()) {
                if (AuthenticationService.isCurrentUser(instance.getId())) {
                    request.setApplyPermissions(true);
                } else {
                    request.setRoleChanged(true);
                }
            }
            final TwoFaInfoDto twoFaInfo = instance.getTwoFaInfo();
            // A missing 2FA section is sent as disabled, so omitting it turns 2FA off in the
            // request rather than leaving it unchanged.
            boolean isTwoFaEnabled = twoFaInfo != null ? twoFaInfo.getEnabled() : false;
            request.setTwoFaEnabled(isTwoFaEnabled);
            usersService.updateLocalUser(request);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public void updateADUser(UserDto instance) throws UserManagementException {
        // Same checks as updateLocalUser. AD users carry only description, role and 2FA here;
        // name, email and password are not sent.
        userFacadeSecurityCheckService.assertSelfOrManaged(instance.getId());
        userFacadeSecurityCheckService.assertRoleApplicable(instance.getRoleId(), userFacadeSecurityCheckService.resolveUserTenantUuid(instance.getId()));
        try {
            final TwoFaInfoDto twoFaInfo = instance.getTwoFaInfo();
            boolean isTwoFaEnabled = twoFaInfo != null ? twoFaInfo.getEnabled() : false;
            UpdateADUserRequest request = new UpdateADUserRequest()
                    .setId(instance.getId())
                    .setDescription(instance.getDescription())
                    .setTwoFaEnabled(isTwoFaEnabled).setRoleId(instance.getRoleId());
            if (instance.isRoleChanged()) {
                if (AuthenticationService.isCurrentUser(instance.getId())) {
                    request.setApplyPermissions(true);
                } else {
                    request.setRoleChanged(true);
                }
            }
            usersService.updateADUser(request);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public void disableUsers(Long... ids) throws UserManagementException {
        // Every id must be the caller or a user they manage before the batch is disabled.
        userFacadeSecurityCheckService.assertSelfOrManaged(ids);
        try {
            // Disable and enable share one request type; the disable flag picks the direction.
            DisableUsersRequest request = new DisableUsersRequest().setIds(ids).setDisable(true);
            usersService.disableUsers(request);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@UserFacadeSecurityCheckService.allowEnableUser(authentication, #ids)")
    public void enableUsers(Long... ids) throws UserManagementException {
        try {
            DisableUsersRequest request = new DisableUsersRequest().setIds(ids).setDisable(false);
            usersService.disableUsers(request);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public void deleteUsers(Long... ids) throws UserManagementException {
        userFacadeSecurityCheckService.assertSelfOrManaged(ids);
        try {
            usersService.deleteUsers(new DeleteUsersRequest().setIds(ids));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    public void assignRoleForUsers(Long roleId, Long... ids) throws UserManagementException {
        // Each id is checked twice: first that the caller may manage it, then that the role fits
        // that user's own tenant. A null ids array skips the per-user loop.
        userFacadeSecurityCheckService.assertSelfOrManaged(ids);
        if (ids != null) {
            for (Long id : ids) {
                userFacadeSecurityCheckService.assertRoleApplicable(roleId, userFacadeSecurityCheckService.resolveUserTenantUuid(id));
            }
        }
        try {
            usersService.assignRoleForUsers(new AssignRoleForUsersRequest().setIds(ids).setRoleId(roleId));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public boolean isUsernameExist(String username, String oldUsername) throws UserManagementException {
        try {
            // The old username is passed along with the new one, so the service can account for a
            // user keeping their current name.
            return usersService.isUsernameUsed(username, oldUsername);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowedInMasterContext = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
    public boolean isEmailExist(String username, String email, Long userId) throws UserManagementException {
        try {
            return usersService.isEmailUsed(username, email, userId);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_PROFILE"})
    public void changeLocalUserProfile(ChangeUserProfileDto dto) throws UserManagementException {
        // Profile changes are limited to the caller's own account, even with the manage profile
        // permission.
        userFacadeSecurityCheckService.assertSelf(dto.getId());
        try {
            usersService.changeLocalUserProfile(new ChangeUserProfileRequest().setId(dto.getId()).setName(dto.getName()).setEmail(dto.getEmail()));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_PASSWORD"})
    public void changeLocalUserPassword(ChangeUserPasswordDto dto) throws UserManagementException {
        userFacadeSecurityCheckService.assertSelf(dto.getId());
        try {
            // Only the new password is checked against the rules here. The current password goes
            // to the service unchecked.
            if (!CommonUtils.isPasswordValid(dto.getNewPassword())) {
                throw new UserManagementException(Lang.get("common.error.invalid.password"));
            }
            usersService.changeLocalUserPassword(new ChangeUserPasswordRequest().setId(dto.getId()).setCurrentPassword(dto.getCurrentPassword()).setNewPassword(dto.getNewPassword()));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void assignTenantRoleForADGroupsOrUsers(ADGroupsUsersDto instance) throws UserManagementException {
        try {
            if (MultitenancyInfoService.isRemoteTenant(instance.getTenantUuid())) {
                throw new UserManagementException(Lang.get("services.msp.add.local.user.error", instance.getTenantUuid()));
            }
            AssignTenantRoleForADEntityRequest request = new AssignTenantRoleForADEntityRequest();
            request.setTenantUuid(instance.getTenantUuid()).setRoleId(instance.getRoleId()).setAdGroupIds(instance.getAdGroupIds());
            usersService.assignTenantRoleForADGroupsOrUsers(request);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
    public UserPermissionAndStatusDto getPermissionAndStatusUser(Long id) throws UserManagementException {
        // A null id passes this validation; a non-null id must be valid, and it must belong to the
        // caller.
        ValidationUtils.assertNullOrValidId(id, "common.error.valid.id", "id");
        userFacadeSecurityCheckService.assertSelf(id);
        try {
            // Unboxed in the test below, so the service must return a non-null value.
            Boolean isInactive = usersService.isUserInactive(id);
            UserPermissionAndStatusDto checkResponse = new UserPermissionAndStatusDto()
                    .setDeActive(isInactive);
            // Example: an inactive user gets deActive true, and permissionChange is never queried,
            // keeping its default. An active user gets both fields filled.
            if (!isInactive) {
                checkResponse.setPermissionChange(usersService.isPermissionChanged(id));
            }
            return checkResponse;
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
    public boolean checkForcedLogoutBeforeAndReset(Long id) throws UserManagementException {
        userFacadeSecurityCheckService.assertSelf(id);
        try {
            return usersService.checkForcedLogoutBeforeAndReset(id);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowedInMasterContext = true)
    @Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
    @RunAsMasterTenant
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
    public UpdateTwoFaInfoResponse updateTwoFaInfo(final UpdateTwoFaInfoRequest request) throws UserManagementException {
        // The id must be the caller's own; the config is applied through the users service.
        userFacadeSecurityCheckService.assertSelf(request.getId());
        try {
            usersService.updateTwoFaConfig(request);
            // After the update, the caller's current user info is read so the response carries the
            // permissions the client should now hold.
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            UpdateTwoFaInfoResponse response = new UpdateTwoFaInfoResponse();
            response.setPermissions(ui.getPermissions());
            return response;
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, killFile = true, isTenantAllowedInMasterContext = true)
    @Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
    public File exportBackupCodePdf(final BackupCodePdfExportRequest request) throws UserManagementException {
        // The self check runs only when a user id is given. Without an id the report is built from
        // the secret, QR code and backup codes in the request.
        if (request.getUserId() != null) {
            userFacadeSecurityCheckService.assertSelf(request.getUserId());
        }
        GeneratedReport report = null;
        try {
            CreateUserAuthenticationBackupCodeReportResponse response = reportingService.createUserAuthenticationBackupCodesRunReport(new CreateUserAuthenticationBackupCodeReportRequest(request.getUserId(), request.getSecretKey(), request.getQrCode(), request.getBackupCodes()));
            report = response.getReport();
            // Only the PDF output is returned. The HTML output of the same report is removed in
            // the finally block.
            return report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        } finally {
            // Runs on success and on failure. When report creation throws, report is still null
            // and deleteHtmlFile does nothing.
            deleteHtmlFile(report);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
    public void enableTwoFa(Boolean enable, Long... idList) throws UserManagementException {
        // The access check runs before the empty check, so an empty id list reaches the assert
        // below and is rejected there, wrapped by the catch.
        userFacadeSecurityCheckService.assertSelfOrManaged(idList);
        try {
            ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "ids");
            // The same Boolean is applied to every id in the list.
            usersService.enableTwoFa(new EnableTwoFaRequest(idList, enable));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
    public void updateTwoFaVerifyMethod(Long id, ApiConstants.TWO_FA_METHOD_TYPE verifyMethod) throws UserManagementException {
        userFacadeSecurityCheckService.assertSelf(id);
        try {
            // The API enum is converted to the model's TWO_FA_METHOD_TYPE before the service call.
            usersService.updateTwoFaVerifyMethod(id, DtoHelperService.convertTo(TwoFaInfo.TWO_FA_METHOD_TYPE.class, verifyMethod));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
    public boolean isTwoFaAlreadyApplied() throws UserManagementException {
        try {
            return usersService.isTwoFaAlreadyApplied();
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
    public TwoFaInfoDto resetTwoFaConfig() throws UserManagementException {
        try {
            // No id is taken from the client; the reset always targets the logged user, and the
            // returned entity is mapped without backup codes.
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            return toTwoFaInfoDto(usersService.resetTwoFaConfig(ui.getId()));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
    public HashMap<String, String> getPairingKey() throws UserManagementException {
        try {
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            HashMap<String, String> pairingKey = new HashMap<>();
            // A user without 2FA enabled gets an empty map, and the service is not called.
            if (!ui.isTwoFaEnabled()) {
                return pairingKey;
            }
            return usersService.getPairingKey(ui.getId());
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    /**
     * Turns the UI filter into a mining request. Named criteria are looked up by exact name, and
     * the first match wins.
     */
    private GetUserListRequest createGetUserListRequest(UserListRequest request, boolean isMasterTenant, String tid) {
        GetUserListRequest getUserListRequest = new GetUserListRequest();

        List<DataFilterCriterion> criterionList = request.getFilter().getCriteria();

        getUserListRequest.setMasterTenant(isMasterTenant);

        // Master context: the tid comes from the filter's tenant criterion and stays unset when
        // there is none. Otherwise the enforced scope is always used, whatever the filter says.
        if (isMasterTenant) {
            // When master tenant is enabled, put tenant id from filter into setTid.
            Optional<DataFilterCriterion> tenant = criterionList.stream().filter(c -> c.getName().equals("tenant")).findFirst();
            tenant.ifPresent(dataFilterCriterion -> getUserListRequest.setTid(dataFilterCriterion.getValue()));
        } else {
            getUserListRequest.setTid(tid);
        }

        // Text and role values are read by column name through the request's typed getters, not
        // from criterionList.
        getUserListRequest.setName(request.getStringValue("name")) // name columns in web app
                .setUsername(request.getStringValue("username")) // username columns in web app
                .setEmail(request.getStringValue("email")) // email columns in web app
                .setRoldIds(request.getListLongValue("role"))
                .setAll(request.getStringValue("all"));

        Optional<DataFilterCriterion> group = criterionList.stream().filter(c -> c.getName().equals("group")).findFirst();
        if (group.isPresent()) {
            // The group value must parse as a long. Example: "0" selects local users only, "42"
            // sets group id 42, and "abc" throws NumberFormatException, which the caller wraps.
            if (Long.parseLong(group.get().getValue()) == 0) {
                getUserListRequest.setLocalUser(true);
            } else {
                getUserListRequest.setGroupId(Long.parseLong(group.get().getValue()));
            }
        }

        // Get disabled value from filter
        Optional<DataFilterCriterion> state = criterionList.stream().filter(c -> c.getName().equals("status")).findFirst();
        // Presence of the status criterion triggers this, but the values come from the request's
        // integer list. A value equal to ENABLED's ordinal becomes ENABLED, and any other integer
        // becomes DISABLED.
        state.ifPresent(dataFilterCriterion ->
                getUserListRequest.setStates(
                        request.getListIntegerValue("status").stream()
                                .map(s -> s == User.STATE.ENABLED.ordinal() ? User.STATE.ENABLED : User.STATE.DISABLED)
                                .collect(Collectors.toList())));

        // A null sort direction counts as descending, since only Boolean.TRUE sets ascending.
        getUserListRequest.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc())).setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart())
                .setCount(request.getFilter().getCount());

        return getUserListRequest;
    }

    /**
     * Copies the fields shared by every SaveLocalUserRequest; callers set the type-specific ones
     * such as username.
     */
    private void fillData(UserDto instance, SaveLocalUserRequest request) {
        request.setName(instance.getName())
                .setPassword(instance.getPassword())
                .setEmail(instance.getEmail())
                .setDescription(instance.getDescription())
                .setRoleId(instance.getRoleId())
                .setTenantUuid(instance.getTenantUuid());
    }

    private List<UserBasicInfoDto> toDtoUsers(final List<User> list) {
        // A null or empty input gives an immutable empty list. Otherwise the master tenant flag is
        // read once and reused for every row.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            Boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
            List<UserBasicInfoDto> dtoList = new ArrayList<>(list.size());
            for (User user : list) {
                dtoList.add(toDto(isMasterTenant, user));
            }
            return dtoList;
        }
    }

    /**
     * Full single-user mapping. The username comes from getName and the display name from
     * getFullName; backup codes are never set here.
     */
    private UserDto toDto(User user) {
        UserDto dto = new UserDto()
                .setId(user.getId()).setUsername(user.getName()).setAdministrator(Boolean.TRUE.equals(user.getAdministrator()))
                .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                .setName(user.getFullName()).setDescription(user.getDescription())
                .setEmail(user.getEmail());

        if (user.getRole() != null) {
            Role role = user.getRole();
            dto.setRoleId(role.getId())
                    .setRoleName(role.getName())
                    .setRoleType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, role.getType()));
        }
        // A user with a tenant exposes its identifiers and state. A user without one is given the
        // current tenant identifier instead, so the uuid is never left empty by this branch.
        if (user.getTenant() != null) {
            Tenant tenant = user.getTenant();
            dto.setTenantUuid(tenant.getUuid())
                    .setTenantId(tenant.getId())
                    .setTenantDisabled(!tenant.getStateInfo().getEnabled())
                    .setTenantName(tenant.getName())
                    .setRemoteTenantUser(tenant.isRemoteTenant());
        } else {
            dto.setTenantUuid(MultitenancyInfoService.getTenantIdentifier());
        }
        dto.setTwoFaInfo(toTwoFaInfoDto(user));
        return dto;
    }

    /**
     * Maps a mined row. A blank name falls back to the username, and disabled is true only for the
     * DISABLED state.
     */
    private UserBasicInfoDto toDto(boolean masterTenant, UserInfoDto user) {
        final UserBasicInfoDto userBasicInfoDto = new UserBasicInfoDto().setId(user.getId())
                .setAdministrator(user.isAdministrator())
                .setName(StringUtils.isBlank(user.getName()) ? user.getUsername() : user.getName())
                .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getUserType()))
                .setDisabled(User.STATE.DISABLED == user.getState())
                .setRoleId(user.getRoleId())
                .setRoleName(UserRoleUtils.getRoleName(user.getRoleName(), masterTenant, user.getRoleTenantType(), user.getRoleTenantName()))
                .setAdGroupName(user.getAdGroupName())
                .setGroupDisabled(ADGroup.STATE.DISABLED == user.getAdGroupState())
                .setTenantUuid(user.getTenantUuid()).setTenantId(user.getTenantId())
                .setTenantName(user.getTenantName());

        // Set DTO 2FA by using RunAsClosure because we have to use 'User' entity to get the 'TwoFaInfo' info (TwoFaInfoDto).
        try {
            // 2FA data lives on the User entity, so it is loaded as the system user inside a read
            // block.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    gr.read(() -> {
                        User localUser = gr.get(User.class, user.getId());
                        userBasicInfoDto.setTwoFaInfo(toTwoFaInfoDto(localUser));
                    });
                    return null;
                }
            }.runAsSystem("0");
        } catch (Exception ignored) {

        }

        return userBasicInfoDto;
    }

    /**
     * Maps a User entity for listings. Related role, AD group, tenant and domain are resolved
     * inside one system-user read, then the disabled flag and masked password are set outside it.
     */
    private UserBasicInfoDto toDto(boolean masterTenant, User user) {

        final UserBasicInfoDto userBasicInfoDto = new UserBasicInfoDto().setId(user.getId())
                .setAdministrator(user.getAdministrator())
                .setName(user.getName())
                .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()));

        // Related entities are resolved as the system user; failures are ignored.
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {

                    gr.read(() -> {
                        if (user.getRole() != null) {
                            // Related entities are reattached so their fields can be read inside
                            // this read block.
                            Role role = gr.reattach(user.getRole());
                            userBasicInfoDto.setRoleId(role.getId())
                                    .setRoleName(UserRoleUtils.getRoleName(role.getName(), masterTenant, role.getTenantType(), role.getTenant() != null ? role.getTenant().getName() : null))
                                    .setRoleType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, role.getType()))
                                    .setRoleDisabledByUnsupportedLicense(role.getDisabledByUnsupportedLicense())
                                    .setRoleActiveDirectConnect(role.isActiveDirectConnect());
                        } else {
                            // Without a role the license flag is set explicitly to false, so the
                            // disabled calculation below sees a defined value.
                            userBasicInfoDto.setRoleDisabledByUnsupportedLicense(false);
                        }
                        if (user.getAdGroup() != null) {
                            ADGroup adGroup = gr.reattach(user.getAdGroup());
                            userBasicInfoDto.setAdGroupName(adGroup.getDescriptiveName())
                                    .setGroupDisabled(ADGroup.STATE.DISABLED == adGroup.getState());
                        }
                        if (user.getTenant() != null) {
                            Tenant tenant = gr.reattach(user.getTenant());
                            boolean isRemoteTenant = tenant.isRemoteTenant();
                            userBasicInfoDto.setTenantUuid(tenant.getUuid())
                                    .setTenantId(tenant.getId())
                                    .setTenantName(tenant.getName())
                                    .setRemoteTenantUser(isRemoteTenant)
                                    .setRemoteTenantConnected(!isRemoteTenant ||
                                            multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid()));
                        }

                        // The user is loaded again by id for its 2FA info rather than using the
                        // list entity directly.
                        User localUser = gr.get(User.class, user.getId());
                        userBasicInfoDto.setTwoFaInfo(toTwoFaInfoDto(localUser));
                        userBasicInfoDto.setInActiveDomain(user.getInActiveDomain());
                        if (user.getInActiveDomain()) {
                            // The user's own domain is preferred. Otherwise the active domain is
                            // looked up by username, and a null result skips the domain fields.
                            ADDomain domain = user.getAdDomain() != null
                                    ? gr.reattach(user.getAdDomain())
                                    : adDomainService.getActiveDomainByUserName(user.getName());
                            if (domain != null) {
                                userBasicInfoDto.setDomainId(domain.getId()).setDomainName(domain.getDomainName());
                                // A disabled AD group already marks the user. Only when the group
                                // is not disabled can a DISABLED domain set the flag.
                                if (!userBasicInfoDto.isGroupDisabled()) {
                                    userBasicInfoDto.setGroupDisabled(ADDomain.STATE.DISABLED == domain.getState());
                                }
                            }
                        }
                    });
                    return null;
                }
            }.runAsSystem("0");
        } catch (Exception ingored) {

        }
        // a.	If the user is manually revoked, or if the current active AD domain is DISABLED, or if user's role license capability limitation is detected, the user is in DISABLED state.
        userBasicInfoDto.setDisabled(User.STATE.DISABLED == user.getState() ||
                userBasicInfoDto.isRoleDisabledByUnsupportedLicense() ||
                userBasicInfoDto.isGroupDisabled());

        // b. User don't show raw active dc app password.
        userBasicInfoDto.setActiveDcAppPassword(user.getActiveDcAppPassword() != null ? MASKED_SECRET : null);
        return userBasicInfoDto;
    }

    /**
     * The user must have a non-null TwoFaInfo. Backup codes are never copied, only the 2FA state,
     * method, email status and contact fields.
     */
    private TwoFaInfoDto toTwoFaInfoDto(User user) {
        TwoFaInfo twoFaInfo = user.getTwoFaInfo();
        return new TwoFaInfoDto()
                .setId(user.getId())
                .setName(user.getName())
                .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                .setEmail(user.getEmail())
                .setAlternativeEmail(user.getAlternativeEmail())
                .setEnabled(twoFaInfo.isEnabled())
                .setConfigured(twoFaInfo.isTwoFaConfigured())
                .setMethodType(DtoHelperService.convertTo(ApiConstants.TWO_FA_METHOD_TYPE.class, twoFaInfo.getMethodType()))
                .setEmailStatus(DtoHelperService.convertTo(ApiConstants.TWO_FA_EMAIL_STATUS.class, twoFaInfo.getEmailStatus()));
    }

    /**
     * Accepts a null report or a missing HTML output. deleteQuietly does not throw, so cleanup
     * cannot hide the method's own result or exception.
     */
    private void deleteHtmlFile(GeneratedReport report) {
        if (report != null) {
            File file = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
            if (file != null) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Generate active dc app password.
     *
     * @param ids User ids.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public void generateActiveDcAppPassword(Long... ids) throws UserManagementException {
        // Every id must be the caller or a user they manage; generation is left to the users
        // service.
        userFacadeSecurityCheckService.assertSelfOrManaged(ids);
        try {
            usersService.generateActiveDcAppPassword(new ActiveDcAppPasswordUsersRequest().setIds(ids));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    /**
     * Delete active dc app password.
     *
     * @param ids User ids.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public void deleteActiveDcAppPassword(Long... ids) throws UserManagementException {
        // Same access rule as generation; the service removes the passwords for these ids.
        userFacadeSecurityCheckService.assertSelfOrManaged(ids);
        try {
            usersService.deleteActiveDcAppPassword(new ActiveDcAppPasswordUsersRequest().setIds(ids));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    /**
     * Download active dc app password.
     *
     * @param ids User ids.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public File downloadActiveDcAppPassword(Long... ids) throws UserManagementException {
        userFacadeSecurityCheckService.assertSelfOrManaged(ids);
        try {
            // The returned file comes straight from the users service. Unlike the list view, no
            // masking is applied here.
            return usersService.downloadActiveDcAppPassword(new ActiveDcAppPasswordUsersRequest().setIds(ids));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }
}
