/*
 * Puts backup objects into global search as one category, and both methods need the repositories
 * view permission. search only hands off to GlobalSearchBackupService. getDetail reads the backup
 * object with its jobs, restore point stats and storage location, and builds a
 * BackupDetailResponse from them. getDetail runs in one read-only transaction, so the service's
 * queries and the entity's associations are all read within a single session.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.BackupDetailResponse;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchBackupIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchBackupService globalSearchBackupService;
    @Autowired
    private BackupDtoConverter backupDtoConverter;
    @Autowired
    private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupService.searchByName(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The numeric id taken from the vid is used both for the job query and for loading the entity.
     * clientTimeOffsetToUtc is accepted but not read in this method.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    public BackupDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            List<JobItemDto> jobs = globalSearchBackupService.getJobsUseBackupAsEitherSourceOrTarget(pair.getTwo());
            BackupObject bo = gr.get(BackupObject.class, pair.getTwo());
            BackupObjectDto boDto = backupDtoConverter.toDto(bo);
            GlobalSearchBackupObjectDto gsBo = new GlobalSearchBackupObjectDto();
            // The restore point count is the size of the entity's savepoint collection, not the
            // result of a query.
            gsBo.setRecPoints(bo.getSavepoints().size());
            gsBo.setLastPoint(boDto.getLastSavePointCreatedDate());
            // The infected count query runs only when the converted backup object reports the
            // INFECTED scan status. In any other case infectedPoints keeps the DTO's default.
            if (ApiConstants.RANSOMWARE_SCAN_STATUS.INFECTED.equals(boDto.getRansomwareScanStatus())) {
                gsBo.setInfectedPoints(globalSearchBackupService.getBackupObjectInfectedPoints(bo.getId()));
            }
            
            BackupRepository br = bo.getRepository();
            BackupRepositoryDto brDto = null;
            TapeCartridgeDto tcDto = null;
            
            // A backup object with a repository gets a repository DTO. Without one, the last tape
            // cartridge for the object is looked up, and if there is no cartridge the tape DTO
            // stays null.
            if (br != null) {
                // The converter is given the current time as the moment the repository DTO
                // describes.
                brDto = backupDtoConverter.toDto(br, DatetimeUtils.getCurrentDatetime());
            } else {
                TapeCartridge cartridge = tapeCartridgeService.getLastCartridgeByBo(bo);
                tcDto =  cartridge == null ? null : tapeCartridgeDtoConverter.toDto(cartridge);
            }

            // The ternaries repeat the branch above, so at most one of repository and tape
            // cartridge is set in the response.
            return new BackupDetailResponse()
                    .setJobs(jobs)
                    .setBackupObject(boDto)
                    .setGsBackupObject(gsBo)
                    .setBackupRepository(br != null ? brDto : null)
                    .setTapeCartridge(br == null ? tcDto : null);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
