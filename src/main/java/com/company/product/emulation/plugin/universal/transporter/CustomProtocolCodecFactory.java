package com.company.product.emulation.plugin.universal.transporter;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Frames the emulated transporter's Direct Connect messages as the director reads them: a 4-byte
 * big-endian length followed by that many bytes of a {@link PrimaryProtocol.Request}.
 */
public class CustomProtocolCodecFactory implements ProtocolCodecFactory {

    /**
     * Frames longer than this are taken for a broken stream.
     */
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
            byte[] bytes = ((PrimaryProtocol.Request) message).toByteArray();
            IoBuffer buffer = IoBuffer.allocate(4 + bytes.length);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
            buffer.flip();
            out.write(buffer);
        }
    };

    private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            // Waits for the whole frame; the bytes already read stay in the session's buffer.
            if (!in.prefixedDataAvailable(4, MAX_FRAME)) {
                return false;
            }
            byte[] bytes = new byte[in.getInt()];
            in.get(bytes);
            out.write(PrimaryProtocol.Request.parseFrom(bytes));
            return true;
        }
    };

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
