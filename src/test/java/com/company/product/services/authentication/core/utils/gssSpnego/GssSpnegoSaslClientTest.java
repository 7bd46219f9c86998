package com.company.product.services.authentication.core.utils.gssSpnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.jupiter.api.Test;

/**
 * An LDAP bind over GSS-SPNEGO, played against the JDK's NTLM server wrapped in SPNEGO the way a domain controller
 * answers.
 */
class GssSpnegoSaslClientTest {

    private static CallbackHandler credentials(String user, String password) {
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else if (callback instanceof RealmCallback) {
                    ((RealmCallback) callback).setText("CORP");
                }
            }
        };
    }

    private static SaslServer domainController() throws SaslException {
        Map<String, Object> props = new HashMap<>();
        props.put("com.sun.security.sasl.ntlm.domain", "CORP");
        return Sasl.createSaslServer("NTLM", "ldap", "dc.corp", props, callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword("Secret1".toCharArray());
                }
            }
        });
    }

    private static byte[] negTokenResp(int negState, byte[] ntlm) {
        byte[] state = GssSpnegoSaslClient.tlv(0xa0, GssSpnegoSaslClient.tlv(0x0a, new byte[]{(byte) negState}));
        byte[] fields = ntlm == null ? state : concat(state, GssSpnegoSaslClient.tlv(0xa2, GssSpnegoSaslClient.tlv(0x04, ntlm)));
        return GssSpnegoSaslClient.tlv(0xa1, GssSpnegoSaslClient.tlv(0x30, fields));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The NTLM token inside a client token: the mechToken of a NegTokenInit or the responseToken of a NegTokenResp.
     */
    private static byte[] innerNtlm(byte[] token) throws SaslException {
        if ((token[0] & 0xff) == 0x60) {
            GssSpnegoSaslClient.Der app = new GssSpnegoSaslClient.Der(token, 0, token.length).next().children();
            app.next();
            GssSpnegoSaslClient.Der init = app.next().children().next().children();
            init.next();
            GssSpnegoSaslClient.Der.Element mechToken = init.next().children().next();
            return Arrays.copyOfRange(mechToken.bytes, mechToken.start, mechToken.start + mechToken.length);
        }
        return GssSpnegoSaslClient.NegTokenResp.parse(token).responseToken;
    }

    private static SaslClient client(String password) throws SaslException {
        Security.addProvider(new LdapGssSpnegoProvider());
        return Sasl.createSaslClient(new String[]{"GSS-SPNEGO"}, null, "ldap", "dc.corp", null, credentials("alice", password));
    }

    @Test
    void bindsWithTheRightPassword() throws SaslException {
        SaslClient client = client("Secret1");
        assertEquals("GSS-SPNEGO", client.getMechanismName());
        SaslServer dc = domainController();

        byte[] init = client.evaluateChallenge(new byte[0]);
        byte[] challenge = dc.evaluateResponse(innerNtlm(init));
        byte[] authenticate = client.evaluateChallenge(negTokenResp(1, challenge));
        assertNull(dc.evaluateResponse(innerNtlm(authenticate)));
        assertTrue(dc.isComplete());

        assertNull(client.evaluateChallenge(negTokenResp(0, null)));
        assertTrue(client.isComplete());
    }

    @Test
    void aWrongPasswordIsRefused() throws SaslException {
        SaslClient client = client("wrong");
        SaslServer dc = domainController();
        byte[] challenge = dc.evaluateResponse(innerNtlm(client.evaluateChallenge(new byte[0])));
        byte[] authenticate = client.evaluateChallenge(negTokenResp(1, challenge));
        assertThrows(SaslException.class, () -> dc.evaluateResponse(innerNtlm(authenticate)));
    }

    @Test
    void aRejectionOrAnIncompleteEndFails() throws SaslException {
        SaslClient client = client("Secret1");
        client.evaluateChallenge(new byte[0]);
        assertThrows(SaslException.class, () -> client.evaluateChallenge(negTokenResp(2, null)));

        SaslClient other = client("Secret1");
        SaslServer dc = domainController();
        byte[] challenge = dc.evaluateResponse(innerNtlm(other.evaluateChallenge(new byte[0])));
        other.evaluateChallenge(negTokenResp(1, challenge));
        assertThrows(SaslException.class, () -> other.evaluateChallenge(negTokenResp(1, null)));
    }

    @Test
    void longTokensUseLongFormLengths() throws SaslException {
        byte[] big = new byte[300];
        byte[] element = GssSpnegoSaslClient.tlv(0x04, big);
        assertArrayEquals(new byte[]{0x04, (byte) 0x82, 0x01, 0x2c}, Arrays.copyOf(element, 4));
        GssSpnegoSaslClient.Der.Element read = new GssSpnegoSaslClient.Der(element, 0, element.length).next();
        assertEquals(300, read.length);
    }
}
