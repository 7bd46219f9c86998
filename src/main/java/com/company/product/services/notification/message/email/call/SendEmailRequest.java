package com.company.product.services.notification.message.email.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An email to send. Addresses are lists separated by commas or semicolons; an HTML message may
 * refer to images under the resource path.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SendEmailRequest {
    private String to;
    private @N String cc;
    private @N String replyTo;
    private String subject;
    private String message;
    private @N List<MessageAttachmentInfo> attachments;

    @Setter(lombok.AccessLevel.NONE)
    private boolean html;

    @Setter(lombok.AccessLevel.NONE)
    private @N String resourcePath;

    /**
     * Sends the message as HTML.
     */
    public SendEmailRequest useHtml() {
        return useHtml(null);
    }

    /**
     * Sends the message as HTML whose images are files under the resource path.
     */
    public SendEmailRequest useHtml(@N String resourcePath) {
        this.html = true;
        this.resourcePath = resourcePath;
        return this;
    }
}
