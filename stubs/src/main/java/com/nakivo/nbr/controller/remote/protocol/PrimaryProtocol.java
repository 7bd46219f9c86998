// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.remote.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

/**
 * Messages of the primary protocol between a transporter and the director, in protocol buffers
 * wire format.
 */
public final class PrimaryProtocol {

    private PrimaryProtocol() {
    }

    /**
     * A request: the id of its sender or subject (field 1), the command (field 2) and the command's
     * data (field 3).
     */
    public static final class Request {
        private final String id;
        private final int command;
        private final ByteString payload;

        private Request(String id, int command, ByteString payload) {
            this.id = id;
            this.command = command;
            this.payload = payload;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getId() {
            return id;
        }

        public int getCommand() {
            return command;
        }

        public ByteString getPayload() {
            return payload;
        }

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                if (!id.isEmpty()) {
                    out.writeString(1, id);
                }
                if (command != 0) {
                    out.writeInt32(2, command);
                }
                if (!payload.isEmpty()) {
                    out.writeBytes(3, payload);
                }
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException("Writing to a byte array failed", e);
            }
        }

        /**
         * Reads a request; unknown fields are skipped.
         */
        public static Request parseFrom(byte[] data) throws IOException {
            Builder builder = newBuilder();
            CodedInputStream in = CodedInputStream.newInstance(data);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case 1 -> builder.setId(in.readString());
                    case 2 -> builder.setCommand(in.readInt32());
                    case 3 -> builder.setPayload(in.readBytes());
                    default -> in.skipField(tag);
                }
            }
            return builder.build();
        }
    }

    public static final class Builder {
        private String id = "";
        private int command;
        private ByteString payload = ByteString.EMPTY;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setCommand(int command) {
            this.command = command;
            return this;
        }

        public Builder setPayload(ByteString payload) {
            this.payload = payload;
            return this;
        }

        public Request build() {
            return new Request(id, command, payload);
        }
    }
}
