package com.company.product.services.tape.cartridge.core.dao;

import com.company.product.services.tape.pool.core.model.TapeMediaPool;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO class, for TapeCartridge table.
 * The methods are upon the data in the database.
 *
 */
@Repository
public class TapeCartridgeDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Gets the distinct devices (drive) in which the cartridges of the given media pool are
     * currently loaded.
     *
     * @param mediaPool Media pool containing the cartridges
     * @return List of device ids which have the cartridges of given media pool loaded.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Long> getDistinctDeviceIdsByMediaPool(final TapeMediaPool mediaPool) {
        // The null check leaves out cartridges that are not in a drive. Distinct lists a drive
        // once, even when it holds several cartridges of the pool.
        String query =  "select distinct tapeCartridge.device.id"
                      + " from TapeCartridge tapeCartridge"
                      + " where tapeCartridge.mediaPool = :mediaPool"
                      + " and tapeCartridge.device is not null";
        // A pool with no loaded cartridges gives an empty list.
        return sessionFactory.getCurrentSession().createQuery(query, Long.class)
                        .setParameter("mediaPool", mediaPool).list();
    }
}
