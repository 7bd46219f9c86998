/*
 * Spring service that passes filtered tape backup listings and visible-object counts unchanged to
 * the data mining DAO, which supplies the read-only transactions.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TapeBackupDataMiningService {
    @Autowired
    TapeBackupDataMiningDao tapeBackupDataMiningDao;

    public ListResult getBackupObjectsByFilterCriteria(Filter filter) {
        return tapeBackupDataMiningDao.getTapeBackupObjectByFilterCriteria(filter);
    }

    public int countVisibleTapeBackupObjects() {
        return tapeBackupDataMiningDao.countVisibleTapeBackupObjects();
    }

}
