/*
 * Base for authentication operations that supplies injected services for authentication info,
 * throttling, users, data access and alerting, plus shared helpers: installing an Authentication
 * as the current one, building a caller key from request type and address, and reading a user's
 * tenant uuid with master-system rights.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.RequestThrottlingService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;

public abstract class AbstractAuthenticationOperation {

    @Autowired
    protected AuthenticationInfoService authenticationInfoService;
    @Autowired
    protected RequestThrottlingService requestThrottlingService;
    @Autowired
    protected UserService userService;
    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    protected static void applySecurityToken(Authentication auth){
        AuthenticationInfoService.setCurrentAuth(auth);
    }

    protected String createCallerId(AuthenticationService.REQUEST_TYPE requestType, String callerIpAddress) {
        return requestType.toString() + "_" + callerIpAddress;
    }

    protected String getTenantUuid(User user) {

        // Runs as the master system; a user without a tenant short-circuits to the string 0 before
        // any data access is made.
        return (String)new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if(user.getTenant()==null) {
                    // User without a tenant
                    return (T) "0";
                }

                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // The tenant taken from the user is reattached through gr inside
                        // readAndReturn before its uuid is read.
                        Tenant tenant = gr.reattach(user.getTenant());
                        return (T) tenant.getUuid();
                    }
                });
            }
        }.runAsMasterSystemNoException();
    }
}
