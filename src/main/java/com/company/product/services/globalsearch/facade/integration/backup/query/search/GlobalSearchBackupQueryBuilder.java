package com.company.product.services.globalsearch.facade.integration.backup.query.search;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchQueries;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;

/**
 * Finds the backups whose name holds the search text, sorted by name; the hypervisor integration of each completes its
 * sub type.
 */
public class GlobalSearchBackupQueryBuilder {

    private final IntegrationLocatorService locatorService;
    private final SessionFactory sessionFactory;
    private int limit;
    private String searchText;

    public GlobalSearchBackupQueryBuilder(IntegrationLocatorService locatorService, SessionFactory sessionFactory) {
        this.locatorService = locatorService;
        this.sessionFactory = sessionFactory;
    }

    public GlobalSearchBackupQueryBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public GlobalSearchBackupQueryBuilder setSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public List<ItemDto> getResults() {
        List<BackupObject> backups = sessionFactory.getCurrentSession()
                .createQuery("FROM BackupObject WHERE lower(name) LIKE :text ESCAPE '\\' ORDER BY name", BackupObject.class)
                .setParameter("text", GlobalSearchQueries.containsPattern(searchText))
                .setMaxResults(limit)
                .list();
        IntegrationHolder<GlobalSearchHypervisorIntegration> integrations = locatorService.getIntegrations(GlobalSearchHypervisorIntegration.class);
        List<ItemDto> items = new ArrayList<>(backups.size());
        for (BackupObject bo : backups) {
            ItemDto item = new ItemDto();
            item.setId(bo.getId());
            item.setUuid(bo.getUuid());
            if (bo.getHvType() != null && integrations.exists(bo.getHvType())) {
                integrations.get(bo.getHvType()).updateSubTypeItem(item);
            }
            items.add(item);
        }
        return items;
    }
}
