package com.company.product.services.msp.shared.socket.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SocketCallMetadata {
    private Map<Integer,Object> fileMaps;
    private List<SocketUploadStreamInfo> streams;
}
