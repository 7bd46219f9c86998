package com.company.product.services.notification.message.email.dto;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file attached to an email under the display name, deleted after sending when asked.
 */
@Getter
@AllArgsConstructor
public class MessageAttachmentInfo {
    private final File file;
    private final String displayName;
    private final boolean deleteWhenDone;
}
