package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Site recovery send email action details attachment, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoverySendEmailActionDetailsAttachmentDto {

    private String fileName;
    private String originalName;
    private Long id;
}
