package com.company.product.services.tape.backup.core.dao;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries on the tape backup parts.
 */
@Repository
public class TapeBackupDao {

    /**
     * How many backup objects and savepoints have parts on a cartridge.
     */
    public record ItemCountOnCartridge(long backupObjectCount, long savepointCount) {
    }

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ItemCountOnCartridge getItemCountOnCartridge(Long cartridgeId) {
        Object[] counts = sessionFactory.getCurrentSession().createQuery(
                        "select count(distinct part.savepoint.backupObjectSavepointId), count(distinct part.savepoint.id)"
                                + " from TapeBackup part where part.tapeCartridge.id = :cartridgeId", Object[].class)
                .setParameter("cartridgeId", cartridgeId).uniqueResult();
        return new ItemCountOnCartridge(((Number) counts[0]).longValue(), ((Number) counts[1]).longValue());
    }
}
