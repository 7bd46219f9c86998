package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.util.List;

/**
 * A part held in memory: a JSON document, a file name or an error text.
 */
public class OutgoingBytes extends OutgoingPart {

    private final byte[] data;

    public OutgoingBytes(IncomingObject.BLOCK_TYPE blockType, byte[] data) {
        super(blockType);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public List<byte[]> toBlocks() {
        return MessagePartBlockUtils.toBlocks(data);
    }

    @Override
    public long getDataLength() {
        return data.length;
    }
}
