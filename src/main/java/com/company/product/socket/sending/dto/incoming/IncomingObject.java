package com.company.product.socket.sending.dto.incoming;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

/**
 * Content that travels on the MSP link: its type and its bytes in blocks.
 */
@Getter
public class IncomingObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What content holds: a JSON document, the name of a file, the content of a file, or an error
     * text.
     */
    public enum BLOCK_TYPE {
        JSON,
        FILE_INFO,
        FILE_DATA,
        ERROR
    }

    private final BLOCK_TYPE blockType;
    private final List<byte[]> data;

    public IncomingObject(BLOCK_TYPE blockType, List<byte[]> data) {
        this.blockType = blockType;
        this.data = data;
    }
}
