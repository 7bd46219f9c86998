package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.services.rts.rts.core.model.AbstractListResultSearcher;

import org.springframework.stereotype.Component;

/**
 * Searches the mailboxes of an Exchange database listed in a virtual mount session by name.
 */
@Component
public class ExchangeMailboxSearcher extends AbstractListResultSearcher {

    @Override
    protected boolean isSearched(RestorableItem item) {
        return item instanceof NamedRestorableItem && !(item instanceof ExchangeItem) && !(item instanceof Folder);
    }
}
