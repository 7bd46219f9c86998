package com.company.product.services.authentication.core.utils.gssSpnego;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * Creates GSS-SPNEGO clients over the JDK's NTLM SASL client, which asks the callback handler for the user name,
 * password and domain.
 */
public class GssSpnegoSaslClientFactory implements SaslClientFactory {

    @Override
    public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
                                       Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        if (!Arrays.asList(mechanisms).contains(GssSpnegoSaslClient.MECHANISM)) {
            return null;
        }
        SaslClient ntlm = Sasl.createSaslClient(new String[]{"NTLM"}, authorizationId, protocol, serverName, props, cbh);
        return ntlm == null ? null : new GssSpnegoSaslClient(ntlm);
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
        return new String[]{GssSpnegoSaslClient.MECHANISM};
    }
}
