package com.company.product.services.rts.mssql.core;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.services.rts.rts.core.model.AbstractListResultSearcher;

import org.springframework.stereotype.Component;

/**
 * Searches the tables of a Microsoft SQL Server database listed in a virtual mount session by name.
 */
@Component
public class MsSqlSearcher extends AbstractListResultSearcher {

    @Override
    protected boolean isSearched(RestorableItem item) {
        return item instanceof Table;
    }
}
