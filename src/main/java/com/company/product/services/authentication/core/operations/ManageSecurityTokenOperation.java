package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.role.core.model.Role;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Builds the security token of a user: the user in the tenant, the permissions of the role as
 * authorities, and the state of the two-factor login.
 */
public class ManageSecurityTokenOperation {

    static final String PERMISSION_MASTER_TENANT = "PERMISSION_MASTER_TENANT";
    static final String PERMISSION_USE_2FA_DURING_LOGIN = "PERMISSION_USE_2FA_DURING_LOGIN";

    private ManageSecurityTokenOperation() {
    }

    /**
     * A user of the master tenant also gets PERMISSION_MASTER_TENANT. Without a role the token
     * holds no permission; while the second factor is pending it holds only
     * PERMISSION_USE_2FA_DURING_LOGIN, which allows the calls of the two-factor login.
     */
    public static UserAuthenticationToken collectSecurityTokensFrom(User user, String tenantUuid, @N DateTime firstLogin, @N Role role,
            UserAuthenticationToken.TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        if (twoFaLoginStatus == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
            authorities.add(new SimpleGrantedAuthority(PERMISSION_USE_2FA_DURING_LOGIN));
        } else if (role != null) {
            for (String permission : role.getPermissions()) {
                authorities.add(new SimpleGrantedAuthority(permission));
            }
        }
        if (MultitenancyInfoService.isMasterTenant(tenantUuid)) {
            authorities.add(new SimpleGrantedAuthority(PERMISSION_MASTER_TENANT));
        }
        return new UserAuthenticationToken(user.getLogin(), BasicAccountInfo.create(user.getId(), tenantUuid), user.getEmail(),
                firstLogin, authorities, twoFaLoginStatus);
    }
}
