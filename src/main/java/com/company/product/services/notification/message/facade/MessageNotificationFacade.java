package com.company.product.services.notification.message.facade;

import com.company.product.api.services.notification.message.MessageNotificationManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.notification.message.core.MessageNotificationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for message notifications. An MSP asks a remote tenant whether it can send mail.
 */
@Service
@RemotingApiAction(MessageNotificationManagement.class)
public class MessageNotificationFacade implements MessageNotificationManagement {

    @Autowired
    private MessageNotificationService messageNotificationService;

    /**
     * Whether mail can be sent, i.e. whether the email settings are configured.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public boolean isConfigured() {
        return messageNotificationService.isConfigured();
    }
}
