package com.company.product.services.security.ad.addomain.core;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up the integrated Active Directory domains.
 */
@Service
public class ADDomainService {

    @Autowired
    private GenericResolver gr;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADDomain> getDomainByStates(List<ADDomain.STATE> states) {
        List<ADDomain> result = new ArrayList<ADDomain>();
        for (ADDomain domain : gr.getAll(ADDomain.class)) {
            if (states.contains(domain.getState())) {
                result.add(domain);
            }
        }
        return result;
    }

    /**
     * The enabled domain an AD user name belongs to ("DOMAIN\\user" or "user@domain.example"),
     * or null.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public ADDomain getActiveDomainByUserName(String userName) {
        if (userName == null) {
            return null;
        }
        String domainPart;
        if (userName.contains("\\")) {
            domainPart = userName.substring(0, userName.indexOf('\\'));
        } else if (userName.contains("@")) {
            domainPart = userName.substring(userName.indexOf('@') + 1);
        } else {
            return null;
        }
        for (ADDomain domain : getDomainByStates(List.of(ADDomain.STATE.ENABLED))) {
            String name = domain.getDomainName();
            if (name != null && (name.equalsIgnoreCase(domainPart) || name.toLowerCase().startsWith(domainPart.toLowerCase() + "."))) {
                return domain;
            }
        }
        return null;
    }
}
