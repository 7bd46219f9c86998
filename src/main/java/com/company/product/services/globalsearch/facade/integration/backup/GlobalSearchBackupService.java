/*
 * Connects the backup integration to GlobalSearchBackupDao. Each method forwards its arguments
 * unchanged and wraps any Throwable in GlobalSearchServiceException. The DAO already wraps its own
 * failures, so one failure reaches callers nested two levels deep.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupService {

    @Autowired
    private GlobalSearchBackupDao globalSearchBackupDao;

    public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupDao.searchByName(name, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    public List<JobItemDto> getJobsUseBackupAsEitherSourceOrTarget(Long boId) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupDao.getJobsUseBackupAsEitherSourceOrTarget(boId);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
    
    /**
     * The DAO's int count is autoboxed to Integer here.
     */
    public Integer getBackupObjectInfectedPoints(Long boId) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupDao.getBackupObjectInfectedPoints(boId);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
