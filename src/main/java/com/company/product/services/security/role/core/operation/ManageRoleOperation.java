package com.company.product.services.security.role.core.operation;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.SaveRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;

import java.util.Arrays;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates, changes, clones and deletes custom roles, and moves users and AD groups from one role
 * to another. Runs inside the caller's transaction.
 */
@Service
public class ManageRoleOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private UsersService usersService;

    public Long createRole(CreateRoleRequest request) {
        Role role = new Role().setBuiltin(false).setAdministrator(false);
        fill(role, request);
        gr.saveAndFlush(role);
        return role.getId();
    }

    /**
     * When the permissions changed, the users of the role are marked, so their sessions reload them.
     */
    public void updateRole(UpdateRoleRequest request) {
        Role role = gr.get(Role.class, request.getId());
        fill(role, request);
        gr.saveAndFlush(role);
        if (request.isPermissionsChanged()) {
            for (User user : gr.getMultipleByAttribute(User.class, null, "role", role)) {
                usersService.markPermissionChanged(user.getId());
            }
        }
    }

    /**
     * A copy of the role under the new name, as a custom role of the same tenant.
     */
    public void cloneRole(CloneRoleRequest request) {
        Role source = gr.get(Role.class, request.getId());
        Role copy = new Role().setName(request.getRoleName())
                .setDescription(source.getDescription())
                .setTenantType(source.getTenantType())
                .setTenant(source.getTenant())
                .setType(source.getType())
                .setBuiltin(false)
                .setAdministrator(false)
                .setPermissions(new HashSet<String>(source.getPermissions()));
        gr.saveAndFlush(copy);
    }

    public void assignNewRoleForUsers(Long oldRoleId, Long newRoleId) {
        Role oldRole = gr.get(Role.class, oldRoleId);
        Role newRole = gr.get(Role.class, newRoleId);
        for (User user : gr.getMultipleByAttribute(User.class, null, "role", oldRole)) {
            gr.save(user.setRole(newRole));
            usersService.markPermissionChanged(user.getId());
        }
    }

    public void assignNewRoleForADGroups(Long oldRoleId, Long newRoleId) {
        Role oldRole = gr.get(Role.class, oldRoleId);
        Role newRole = gr.get(Role.class, newRoleId);
        for (ADGroup group : gr.getMultipleByAttribute(ADGroup.class, null, "role", oldRole)) {
            gr.save(group.setRole(newRole));
        }
    }

    public void deleteRole(Long roleId) {
        gr.remove(gr.get(Role.class, roleId));
    }

    /**
     * A role without a tenant is a master role when the request says so, otherwise one for all
     * tenants; a role with a tenant belongs to that tenant only.
     */
    private void fill(Role role, SaveRoleRequest request) {
        Tenant tenant = request.getTenantUuid() == null || "0".equals(request.getTenantUuid()) ? null
                : gr.getByUuid(Tenant.class, request.getTenantUuid());
        role.setName(request.getName())
                .setDescription(request.getDescription())
                .setTenant(tenant)
                .setTenantType(tenant != null ? Role.TENANT_TYPE.NORMAL
                        : request.isMasterTenant() ? Role.TENANT_TYPE.MASTER : Role.TENANT_TYPE.ALL)
                .setPermissions(request.getPermissions() == null ? new HashSet<String>()
                        : new HashSet<String>(Arrays.asList(request.getPermissions())));
    }
}
