package com.company.product.api.services.userrole.user;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.call.BackupCodePdfExportRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoResponse;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.api.services.userrole.user.call.UserListRequest;
import com.company.product.api.services.userrole.user.dto.ADGroupsUsersDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserPasswordDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserProfileDto;
import com.company.product.api.services.userrole.user.dto.UserBasicInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.api.services.userrole.user.dto.UserPermissionAndStatusDto;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;
import java.util.HashMap;

/**
 * Remote API of users.
 */
public interface UserManagement {

    UserDto getUser(Long id) throws UserManagementException;

    ListResponse<UserBasicInfoDto> listUsers(UserListRequest request) throws UserManagementException;

    ListResponse<UserBasicInfoDto> getListUsers(UserListRequest request) throws UserManagementException;

    void createLocalUser(UserDto instance) throws UserManagementException;

    void updateLocalUser(UserDto instance) throws UserManagementException;

    void updateADUser(UserDto instance) throws UserManagementException;

    void disableUsers(Long... ids) throws UserManagementException;

    void enableUsers(Long... ids) throws UserManagementException;

    void deleteUsers(Long... ids) throws UserManagementException;

    void assignRoleForUsers(Long roleId, Long... ids) throws UserManagementException;

    boolean isUsernameExist(String username, String oldUsername) throws UserManagementException;

    boolean isEmailExist(String username, String email, Long userId) throws UserManagementException;

    void changeLocalUserProfile(ChangeUserProfileDto dto) throws UserManagementException;

    void changeLocalUserPassword(ChangeUserPasswordDto dto) throws UserManagementException;

    void assignTenantRoleForADGroupsOrUsers(ADGroupsUsersDto instance) throws UserManagementException;

    UserPermissionAndStatusDto getPermissionAndStatusUser(Long id) throws UserManagementException;

    boolean checkForcedLogoutBeforeAndReset(Long id) throws UserManagementException;

    UpdateTwoFaInfoResponse updateTwoFaInfo(UpdateTwoFaInfoRequest request) throws UserManagementException;

    File exportBackupCodePdf(BackupCodePdfExportRequest request) throws UserManagementException;

    void enableTwoFa(Boolean enable, Long... idList) throws UserManagementException;

    void updateTwoFaVerifyMethod(Long id, ApiConstants.TWO_FA_METHOD_TYPE verifyMethod) throws UserManagementException;

    boolean isTwoFaAlreadyApplied() throws UserManagementException;

    TwoFaInfoDto resetTwoFaConfig() throws UserManagementException;

    HashMap<String, String> getPairingKey() throws UserManagementException;

    void generateActiveDcAppPassword(Long... ids) throws UserManagementException;

    void deleteActiveDcAppPassword(Long... ids) throws UserManagementException;

    File downloadActiveDcAppPassword(Long... ids) throws UserManagementException;
}
