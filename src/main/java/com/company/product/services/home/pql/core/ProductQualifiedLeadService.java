/*
 * Stand-in for the product qualified lead campaigns, which the maker's marketing server hands out: that server is
 * not rebuilt here, so no campaign is ever offered. It only remembers which campaign buttons have opened their popup.
 */
package com.company.product.services.home.pql.core;

import com.company.product.services.home.pql.core.call.ProductQualifiedLeadConfigResponse;
import com.company.product.services.home.pql.core.call.SaveProductQualifiedLeadButtonRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ProductQualifiedLeadService implements TenantLifecycleAware {

    private final Set<String> buttonsAutoOpenedAlready = ConcurrentHashMap.newKeySet();

    /**
     * The campaign to show, null when there is none.
     */
    public ProductQualifiedLeadConfigResponse getAndRefineProductQualifiedLeadConfig() {
        return null;
    }

    /**
     * Whether a button of the campaign shown has the uuid; with no campaign, none has.
     */
    public boolean checkProductQualifiedLeadButtonExisting(String buttonUuid) {
        return false;
    }

    public void save(SaveProductQualifiedLeadButtonRequest request) {
        buttonsAutoOpenedAlready.add(request.getUuid());
    }

    public List<String> getButtonsAutoOpenPopupAlready() {
        return new ArrayList<>(buttonsAutoOpenedAlready);
    }
}
