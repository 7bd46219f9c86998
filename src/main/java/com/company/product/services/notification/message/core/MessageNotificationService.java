package com.company.product.services.notification.message.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends notifications by email, at once or through the queue that SendQueuedNotificationsOperation
 * works off. Without recipients, the notification recipients of the settings get them.
 */
@Service
public class MessageNotificationService {

    /**
     * Where the images of rich-format notifications are.
     */
    static final String TEMPLATE_RESOURCE_PATH = "tomcat/webapp/default/templates/";

    @Autowired
    private EmailService emailService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private MessageNotificationSettingsResolver messageNotificationSettingsResolver;

    public boolean isConfigured() {
        return emailService.isConfigured();
    }

    /**
     * Queues the notification; nothing is queued when there is no recipient.
     */
    public void queueNotification(String title, String description, @N String recipients,
                                  @N List<MessageAttachmentInfo> attachments, boolean useRichFormat) throws MessageNotificationServiceException {
        try {
            String recipientList = resolveRecipients(recipients);
            if (StringUtils.isBlank(recipientList)) {
                return;
            }
            List<NotificationAttachment> notificationAttachments = new ArrayList<>();
            if (attachments != null) {
                for (MessageAttachmentInfo attachment : attachments) {
                    notificationAttachments.add(new NotificationAttachment()
                            .setPath(attachment.getFile().getAbsolutePath())
                            .setKillFile(attachment.isDeleteWhenDone()));
                }
            }
            Notification notification = new Notification()
                    .setTitle(title)
                    .setDescription(description)
                    .setRecipientList(recipientList)
                    .setUseRichFormat(useRichFormat)
                    .setState(Notification.STATE.CREATED)
                    .setRetryCount(0)
                    .setCreated(DatetimeUtils.getCurrentDatetime())
                    .setAttachments(notificationAttachments);
            gr.write(() -> gr.save(notification));
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }
    }

    /**
     * Sends the notification now; false when there is no recipient to send it to.
     */
    public boolean sendNotification(String title, String description, @N String recipients,
                                    @N List<MessageAttachmentInfo> attachments, boolean useRichFormat) throws MessageNotificationServiceException {
        try {
            String recipientList = resolveRecipients(recipients);
            if (StringUtils.isBlank(recipientList)) {
                return false;
            }
            SendEmailRequest request = new SendEmailRequest()
                    .setTo(recipientList)
                    .setSubject(title)
                    .setMessage(description)
                    .setAttachments(attachments);
            if (useRichFormat) {
                request.useHtml(TEMPLATE_RESOURCE_PATH);
            }
            emailService.sendEmail(request);
            return true;
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }
    }

    private String resolveRecipients(@N String recipients) {
        return StringUtils.isNotBlank(recipients) ? recipients : messageNotificationSettingsResolver.getRecipientsAddress();
    }
}
