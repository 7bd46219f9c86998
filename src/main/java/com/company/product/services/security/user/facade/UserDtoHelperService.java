package com.company.product.services.security.user.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The users of a tenant as the tenant editor shows them. Deleted users and the built-in system and
 * HTTP proxy users are left out.
 */
@Service
public class UserDtoHelperService {

    @Autowired
    private GenericResolver gr;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<UserDto> getTenantUsers(Tenant tenant) {
        List<UserDto> result = new ArrayList<UserDto>();
        for (User user : getUsers(tenant)) {
            UserDto dto = new UserDto().setId(user.getId())
                    .setUsername(user.getLogin())
                    .setName(user.getFullName())
                    .setEmail(user.getEmail())
                    .setDescription(user.getDescription())
                    .setAdministrator(user.isAdministrator())
                    .setUserType(DtoHelperService.convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                    .setTenantUuid(tenant.getUuid())
                    .setTenantId(tenant.getId())
                    .setTenantName(tenant.getName())
                    .setRemoteTenantUser(tenant.isRemoteTenant());
            if (user.getRole() != null) {
                dto.setRoleId(user.getRole().getId()).setRoleName(user.getRole().getName());
            }
            result.add(dto);
        }
        return result;
    }

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public int getTenantUserCount(Tenant tenant) {
        return getUsers(tenant).size();
    }

    private List<User> getUsers(Tenant tenant) {
        List<User> users = new ArrayList<User>();
        for (User user : gr.getMultipleByAttribute(User.class, null, "tenant", tenant)) {
            if (user.getState() != User.STATE.DELETED && user.isInnerUser()) {
                users.add(user);
            }
        }
        return users;
    }
}
