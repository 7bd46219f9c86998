package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.incoming.IncomingObject;

import java.io.IOException;
import java.util.List;

/**
 * One part of a message to send: its type and, when written, its content in blocks.
 */
public abstract class OutgoingPart {

    private final IncomingObject.BLOCK_TYPE blockType;

    protected OutgoingPart(IncomingObject.BLOCK_TYPE blockType) {
        this.blockType = blockType;
    }

    public IncomingObject.BLOCK_TYPE getBlockType() {
        return blockType;
    }

    /**
     * The content in blocks, as it is written.
     */
    public abstract List<byte[]> toBlocks() throws IOException;

    /**
     * The number of content bytes.
     */
    public abstract long getDataLength();
}
