package com.company.product.services.support.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends the file of a support bundle by email: to the address of the bundle when it is meant for
 * one, otherwise to the product's support address; replies go to the sender's address.
 */
@Component
public class SendSupportBundleOperation extends AbstractSupportBundleOperation {

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private BrandingResolver brandingResolver;

    public void run(SendSupportBundleRequest request) throws SupportServiceException {
        LockResult lock = null;
        SupportBundle sb = null;
        boolean sending = false;
        try {
            sb = gr.reattach(request.getSupportBundle());
            if (!sb.isFileReadyForDownload()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.ready", sb.getName()));
            }
            lock = lockShared(sb, toLockOwner("send"), LockingConstants.LOCK_REASON.SEND);
            String recipient = SupportBundle.TARGET.EMAIL.equals(sb.getTarget()) ? sb.getTargetEmail() : brandingResolver.getProductSupportEmail();
            if (StringUtils.isBlank(recipient)) {
                throw new SupportServiceException(Lang.get("services.support.bundle.no.recipient", sb.getName()));
            }
            supportBundleService.updateState(sb, SupportBundle.STATE.SENDING);
            sending = true;
            File file = new File(storageFolderService.getFolder(ManageSupportBundleOperation.SUPPORT_DATA_FOLDER), sb.getFilename());
            emailService.sendEmail(new SendEmailRequest()
                    .setTo(recipient)
                    .setReplyTo(sb.getBackEmail())
                    .setSubject(Lang.get("services.support.bundle.email.subject", sb.getName()))
                    .setMessage(sb.getDescription() == null ? "" : sb.getDescription())
                    .setAttachments(List.of(new MessageAttachmentInfo(file, file.getName(), false))));
            supportBundleService.markSent(sb);
            supportBundleService.updateState(sb, SupportBundle.STATE.READY);
            alerter.l7info("services.support.bundle.sent", sb.getName(), recipient);
        } catch (Throwable t) {
            alerter.error(t);
            if (sb != null) {
                try {
                    supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Utils.getDescription(t));
                    if (sending) {
                        supportBundleService.updateState(sb, SupportBundle.STATE.READY);
                    }
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
            throw t instanceof SupportServiceException sse ? sse : new SupportServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
