package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchQueries;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the backup repositories whose name holds the search text.
 */
@Service
public class GlobalSearchBackupRepositoryService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * At most limit of them, sorted by name.
     */
    @Transactional(readOnly = true)
    public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
        try {
            List<BackupRepository> found = sessionFactory.getCurrentSession()
                    .createQuery("FROM BackupRepository WHERE lower(name) LIKE :text ESCAPE '\\' ORDER BY name", BackupRepository.class)
                    .setParameter("text", GlobalSearchQueries.containsPattern(name))
                    .setMaxResults(limit)
                    .list();
            List<ItemDto> items = new ArrayList<>(found.size());
            for (BackupRepository entity : found) {
                ItemDto item = new ItemDto();
                item.setId(entity.getId());
                item.setUuid(entity.getUuid());
                items.add(item);
            }
            return items;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
