package com.company.product.services.msp.shared.socket.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SocketUploadStreamInfo {
    private String actionUuid;
    private String filename;
}
