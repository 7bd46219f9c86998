package com.company.product.services.authentication.core.utils.gssSpnego;

import java.io.ByteArrayOutputStream;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The GSS-SPNEGO SASL mechanism (RFC 4178) carrying NTLM: the NTLM negotiate message goes in the initial NegTokenInit,
 * the server's challenge comes back in a NegTokenResp, and the NTLM authenticate message goes out in another; the
 * server's last NegTokenResp completes the exchange.
 */
public class GssSpnegoSaslClient implements SaslClient {

    static final String MECHANISM = "GSS-SPNEGO";

    private static final byte[] SPNEGO_OID = {0x2b, 0x06, 0x01, 0x05, 0x05, 0x02};
    private static final byte[] NTLMSSP_OID = {0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x02, 0x02, 0x0a};

    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_OID = 0x06;
    private static final int TAG_OCTET_STRING = 0x04;
    private static final int TAG_ENUMERATED = 0x0a;
    private static final int TAG_APPLICATION_0 = 0x60;
    private static final int TAG_NEG_TOKEN_INIT = 0xa0;
    private static final int TAG_NEG_TOKEN_RESP = 0xa1;

    /**
     * negState of a NegTokenResp: accept-completed.
     */
    private static final int ACCEPT_COMPLETED = 0;
    private static final int REJECT = 2;

    private final SaslClient ntlm;
    private int step;
    private boolean complete;

    GssSpnegoSaslClient(SaslClient ntlm) {
        this.ntlm = ntlm;
    }

    @Override
    public String getMechanismName() {
        return MECHANISM;
    }

    @Override
    public boolean hasInitialResponse() {
        return true;
    }

    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        switch (step++) {
            case 0: {
                byte[] negotiate = ntlm.evaluateChallenge(new byte[0]);
                byte[] init = tlv(TAG_SEQUENCE, concat(
                        tlv(0xa0, tlv(TAG_SEQUENCE, tlv(TAG_OID, NTLMSSP_OID))),
                        tlv(0xa2, tlv(TAG_OCTET_STRING, negotiate))));
                return tlv(TAG_APPLICATION_0, concat(tlv(TAG_OID, SPNEGO_OID), tlv(TAG_NEG_TOKEN_INIT, init)));
            }
            case 1: {
                NegTokenResp resp = NegTokenResp.parse(challenge);
                if (resp.negState == REJECT || resp.responseToken == null) {
                    throw new SaslException("The server rejected the GSS-SPNEGO negotiation");
                }
                byte[] authenticate = ntlm.evaluateChallenge(resp.responseToken);
                return tlv(TAG_NEG_TOKEN_RESP, tlv(TAG_SEQUENCE, tlv(0xa2, tlv(TAG_OCTET_STRING, authenticate))));
            }
            default: {
                NegTokenResp resp = NegTokenResp.parse(challenge);
                if (resp.negState != ACCEPT_COMPLETED) {
                    throw new SaslException("The server did not accept the GSS-SPNEGO authentication");
                }
                complete = true;
                return null;
            }
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        return ntlm.unwrap(incoming, offset, len);
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        return ntlm.wrap(outgoing, offset, len);
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        return ntlm.getNegotiatedProperty(propName);
    }

    @Override
    public void dispose() throws SaslException {
        ntlm.dispose();
    }

    /**
     * A DER element: tag, definite length and contents.
     */
    static byte[] tlv(int tag, byte[] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 6);
        out.write(tag);
        int len = contents.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int bytes = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(contents);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * The fields of a NegTokenResp that the client reads: negState (-1 when absent) and responseToken.
     */
    static final class NegTokenResp {
        int negState = -1;
        byte[] responseToken;

        static NegTokenResp parse(byte[] token) throws SaslException {
            if (token == null || token.length == 0) {
                throw new SaslException("The server sent no GSS-SPNEGO token");
            }
            NegTokenResp resp = new NegTokenResp();
            Der outer = new Der(token, 0, token.length);
            Der.Element choice = outer.next();
            if (choice.tag != TAG_NEG_TOKEN_RESP) {
                throw new SaslException("Not a GSS-SPNEGO NegTokenResp: tag " + choice.tag);
            }
            Der.Element sequence = choice.children().next();
            Der fields = sequence.children();
            while (fields.hasNext()) {
                Der.Element field = fields.next();
                Der.Element value = field.children().next();
                if (field.tag == 0xa0 && value.tag == TAG_ENUMERATED) {
                    resp.negState = value.bytes[value.start] & 0xff;
                } else if (field.tag == 0xa2 && value.tag == TAG_OCTET_STRING) {
                    resp.responseToken = java.util.Arrays.copyOfRange(value.bytes, value.start, value.start + value.length);
                }
            }
            return resp;
        }
    }

    /**
     * Reads DER elements one after the other from a range of bytes.
     */
    static final class Der {
        private final byte[] bytes;
        private int pos;
        private final int end;

        Der(byte[] bytes, int start, int end) {
            this.bytes = bytes;
            this.pos = start;
            this.end = end;
        }

        boolean hasNext() {
            return pos < end;
        }

        Element next() throws SaslException {
            if (pos + 2 > end) {
                throw new SaslException("Truncated GSS-SPNEGO token");
            }
            int tag = bytes[pos++] & 0xff;
            int len = bytes[pos++] & 0xff;
            if ((len & 0x80) != 0) {
                int count = len & 0x7f;
                if (count > 4 || pos + count > end) {
                    throw new SaslException("Bad length in GSS-SPNEGO token");
                }
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (bytes[pos++] & 0xff);
                }
            }
            if (len < 0 || pos + len > end) {
                throw new SaslException("Truncated GSS-SPNEGO token");
            }
            Element element = new Element(tag, bytes, pos, len);
            pos += len;
            return element;
        }

        static final class Element {
            final int tag;
            final byte[] bytes;
            final int start;
            final int length;

            Element(int tag, byte[] bytes, int start, int length) {
                this.tag = tag;
                this.bytes = bytes;
                this.start = start;
                this.length = length;
            }

            Der children() {
                return new Der(bytes, start, start + length);
            }
        }
    }
}
