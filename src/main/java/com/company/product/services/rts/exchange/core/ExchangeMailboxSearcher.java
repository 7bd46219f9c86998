package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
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
        if (!(item instanceof Folder)) {
            return false;
        }
        Folder.TYPE type = ((Folder) item).getType();
        return type == Folder.TYPE.MAILBOX || type == Folder.TYPE.USER_MAILBOX || type == Folder.TYPE.OTHER_MAILBOX;
    }
}
