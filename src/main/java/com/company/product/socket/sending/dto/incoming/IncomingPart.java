package com.company.product.socket.sending.dto.incoming;

import java.io.Serializable;

import lombok.Getter;

/**
 * One part of a message on the MSP link, as it travels and as it is received.
 */
@Getter
public abstract class IncomingPart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What a part holds: a JSON document, the name of a file, the content of a file, or an error
     * text.
     */
    public enum BLOCK_TYPE {
        JSON,
        FILE_INFO,
        FILE_DATA,
        ERROR
    }

    private final BLOCK_TYPE blockType;

    protected IncomingPart(BLOCK_TYPE blockType) {
        this.blockType = blockType;
    }
}
