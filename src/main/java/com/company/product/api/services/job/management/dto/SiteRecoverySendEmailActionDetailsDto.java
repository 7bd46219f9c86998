package com.company.product.api.services.job.management.dto;

import java.io.InputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a site recovery action that sends an email: its attachments, and the uploaded files
 * that carry their content while the job is saved.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoverySendEmailActionDetailsDto {

    private List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments;
    private List<FileUploadInfo> files;

    /**
     * An uploaded attachment file: its content and the name it was uploaded under.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class FileUploadInfo {
        private InputStream stream;
        private String originalName;
    }
}
