package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.services.rts.rts.core.model.AbstractListResultSearcher;

import org.springframework.stereotype.Component;

/**
 * Searches the folders and items (emails, contacts, calendar entries) of an Exchange mailbox
 * listed in a virtual mount session by name.
 */
@Component
public class ExchangeItemSearcher extends AbstractListResultSearcher {

    @Override
    protected boolean isSearched(RestorableItem item) {
        return item instanceof ExchangeItem || (item instanceof Folder && ((Folder) item).getType() == Folder.TYPE.FOLDER);
    }
}
