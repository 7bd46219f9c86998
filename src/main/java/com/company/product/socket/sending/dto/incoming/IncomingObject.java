package com.company.product.socket.sending.dto.incoming;

import java.util.List;

import lombok.Getter;

/**
 * A part whose content travels in blocks of bytes.
 */
@Getter
public class IncomingObject extends IncomingPart {

    private static final long serialVersionUID = 1L;

    private final List<byte[]> data;

    public IncomingObject(BLOCK_TYPE blockType, List<byte[]> data) {
        super(blockType);
        this.data = data;
    }
}
