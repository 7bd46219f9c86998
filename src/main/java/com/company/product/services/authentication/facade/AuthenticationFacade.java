package com.company.product.services.authentication.facade;

import com.company.product.api.services.authentication.AuthenticationManagement;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.operations.LoginOperation;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Remote facade for logging in through the router. A failed login answers with an AuthenticationManagementException that carries
 * the reason.
 */
@Service
@RemotingApiAction(AuthenticationManagement.class)
public class AuthenticationFacade implements AuthenticationManagement {

    @Autowired
    private LoginOperation loginOperation;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean login(String login, String password, boolean rememberMe) throws AuthenticationManagementException {
        String callerAddress = callerAddress();
        LoginResponse response = loginOperation.run(new LoginRequest()
            .setUsername(login)
            .setPassword(password)
            .setCallerIdentifier(callerAddress)
            .setSourceHost(callerAddress));
        if (response.getResult() != LoginResponse.RESULT.OK && response.getResult() != LoginResponse.RESULT.LOGIN_2FA) {
            throw new AuthenticationManagementException(response.getReason());
        }
        return true;
    }

    /**
     * The second step of a two-factor login, with the code of the authenticator or a backup code.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean loginWithTwoFa(String keyCode) throws AuthenticationManagementException {
        String callerAddress = callerAddress();
        LoginResponse response = loginOperation.runWithTwoFa(new LoginWithTwoFaRequest()
            .setKeyCode(keyCode)
            .setCallerIdentifier(callerAddress)
            .setSourceHost(callerAddress));
        if (response.getResult() != LoginResponse.RESULT.OK) {
            throw new AuthenticationManagementException(response.getReason());
        }
        return true;
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public boolean isLogged() {
        return AuthenticationInfoService.getCurrentAuth() instanceof UserAuthenticationToken token
            && token.getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING;
    }

    private static String callerAddress() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servletAttributes) {
            HttpServletRequest request = servletAttributes.getRequest();
            return request.getRemoteAddr();
        }
        return null;
    }
}
