package com.company.product.services.autoupdate.facade;

import com.company.product.api.services.autoupdate.AutoUpdateManagement;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.NetUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Remote facade of the auto update. The update daemon reports without a session, from this machine, that the update of the product
 * failed; a call from another host is refused.
 */
@Service
@RemotingApiAction(AutoUpdateManagement.class)
public class AutoUpdateFacade implements AutoUpdateManagement {

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void failToUpdate(String reason) {
        if (!NetUtils.isLocalHost(CallContext.getCallMetadata().getCallerAddress())) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        // The updater has run: its install log holds the reason in more detail.
        autoUpdateService.failToUpdateProduct(reason, true);
    }
}
