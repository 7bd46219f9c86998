package com.company.product.socket.sending.dto.incoming;

import java.util.List;

import lombok.Getter;

/**
 * One part of a message on the MSP link, with its position in the message.
 */
@Getter
public class IncomingPart extends IncomingObject {

    private static final long serialVersionUID = 1L;

    private final int index;

    public IncomingPart(int index, BLOCK_TYPE blockType, List<byte[]> data) {
        super(blockType, data);
        this.index = index;
    }
}
