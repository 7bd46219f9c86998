package com.company.product.services.msp.shared.socket.dto;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file uploaded with a call that is passed on over the MSP socket: the form field it came in
 * (actionUuid), its name on the client and its content, which the receiving side reads as the
 * uploaded stream.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SocketUploadStreamInfo implements UploadFileInfo, Serializable {
    private String actionUuid;
    private String filename;
    private byte[] bytes;

    @Override
    public String getFileUploadFieldName() {
        return actionUuid;
    }

    @Override
    public String getOriginalFilename() {
        return filename;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }
}
