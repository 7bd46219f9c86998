package com.company.product.socket.sending.dto.outgoing;

import java.io.ObjectOutputStream;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message to send on the MSP link: its id, parts, the connection's stream, and whom to tell
 * whether it was written.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OutgoingMessage {

    private String messageId;
    private List<OutgoingPart> parts;
    private ObjectOutputStream targetStream;
    private Consumer<Boolean> onMessageWriteFinished;
}
