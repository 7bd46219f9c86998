package com.company.product.services.authentication.core.utils.gssSpnego;

import org.springframework.stereotype.Service;

@Service
public class LdapGssSpnegoProvider {
}
