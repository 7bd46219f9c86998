package com.company.product.services.authentication.user;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up the users of the product. Users live in the master tenant database.
 */
@Service
public class UserService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    @Transactional(readOnly = true)
    public User getById(Long id) {
        return gr.get(User.class, id);
    }

    /**
     * The user with the login, deleted users left out; null when there is none.
     */
    @Transactional(readOnly = true)
    public User getByUsername(String username) {
        for (User user : gr.getMultipleByAttribute(User.class, null, "login", username)) {
            if (user.getState() != User.STATE.DELETED) {
                return user;
            }
        }
        return null;
    }

    /**
     * The users whose login matches ignoring case, deleted users left out.
     */
    @Transactional(readOnly = true)
    public List<User> getByLoginIgnoreCase(String login) throws UserServiceException {
        try {
            List<User> result = new ArrayList<User>();
            for (User user : gr.getMultipleByAttribute(User.class, Restriction.ignoreCaseEq(), "login", login)) {
                if (user.getState() != User.STATE.DELETED) {
                    result.add(user);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<User> getByType(User.TYPE type) throws UserServiceException {
        try {
            return gr.getMultipleByAttribute(User.class, Restriction.asc("id"), "type", type);
        } catch (Throwable t) {
            throw new UserServiceException(t);
        }
    }

    /**
     * The users of the type in the tenant, oldest first; tid "0" means the users without a tenant
     * (those of the master tenant).
     */
    @Transactional(readOnly = true)
    public List<User> getByTenantAndType(String tid, User.TYPE type) {
        List<User> result = new ArrayList<User>();
        for (User user : gr.getMultipleByAttribute(User.class, Restriction.asc("id"), "type", type)) {
            Tenant tenant = user.getTenant();
            boolean inTenant = "0".equals(tid) ? tenant == null : tenant != null && tid.equals(tenant.getUuid());
            if (inTenant && user.getState() != User.STATE.DELETED) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * The live chat bubble is shown to inner users when the licence allows live chat.
     */
    public boolean showChatBubble(User user) {
        return user.isInnerUser() && licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_LIVE_CHAT, false);
    }
}
