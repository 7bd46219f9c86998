/*
 * Puts backup repositories into global search as one category, and both methods need the
 * repositories view permission. search passes the text and limit to
 * GlobalSearchBackupRepositoryService. getDetail loads a repository by the id inside the vid and
 * flattens it into one BackupRepositoryInfoDto. That DTO holds capacity, compression and
 * deduplication figures, transporter and location fields, and member statistics for FI job
 * repositories. Unlike the backup category's getDetail, this method declares no transaction of its
 * own.
 */
package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.repository.BackupRepositoryDetailResponse;
import com.company.product.api.services.globalsearch.dto.repository.BackupRepositoryInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupRepositoryIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchBackupRepositoryService globalSearchBackupRepositoryService;
    @Autowired
    private BackupDtoConverter backupDtoConverter;

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupRepositoryService.searchByName(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    public BackupRepositoryDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // The second element of the pair parsed from the vid is the repository's numeric id.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            BackupRepository br = gr.get(BackupRepository.class, pair.getTwo());
            // The transporter host can be null, so its name and id are checked for null below. The
            // container is checked the same way, but state info and type are read without a check.
            TransporterHost transporterHost = br.getTransporterHost();

            // Space figures are copied straight from the entity. Compression is mapped into the
            // API enum through DtoHelperService.convertTo.
            BackupRepositoryInfoDto dto = new BackupRepositoryInfoDto()
                .setAllocated(br.getAllocated())
                .setSize(br.getCapacity())
                .setFree(br.getFreeSpace())
                .setConsumed(br.getConsumedSpace())
                .setAttached(br.getStateInfo().getAttached())

                .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
                .setDeduplication(br.getDeduplication())
                .setCompressionRatio(br.getCompressionRatio())
                .setDeduplicationRatio(br.getDeduplicationRatio())
                .setLogicalSize(br.getLogicalSize())
                
                .setTransporterName(transporterHost == null ? null : transporterHost.getName())
                .setTransporterId(transporterHost == null ? null : transporterHost.getId())
                .setPath(br.getPathDesired())
                .setType(br.getType().toString())
                .setBucketName(br.getBucketName())
                .setContainer(br.getContainer() == null? null : br.getContainer().getName());
            // Member statistics are added only for FI job repositories, and the converter's result
            // is stored as it is, null included.
            if (br.isFiJobRepository()) {
                dto.setFiJobRepositoryMemberStatsDto(backupDtoConverter.createFiJobRepositoryMemberStatsOrNull(br));
            }
            // The response wraps only the info DTO.
            return new BackupRepositoryDetailResponse().setBackupRepositoryInfo(dto);

        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
