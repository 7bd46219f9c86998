package com.company.product.services.tape.cartridge.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lists tape cartridges by filter, a page at a time.
 */
@Service
public class TapeCartridgeDataMiningService {

    @Autowired
    private TapeCartridgeDataMiningDao tapeCartridgeDataMiningDao;

    public ListResult getTapeCartridgesByCriteria(Filter filter) {
        return tapeCartridgeDataMiningDao.getTapeCartridgeByFilterCriteria(filter);
    }
}
