/*
 * Serves the savepoint category of global search. search passes the text and limit straight to
 * GlobalSearchSavepointService. getDetail resolves a vid to a savepoint and its backup object,
 * then to either the backup repository or, failing that, the backup object's last tape cartridge.
 * It builds a SavepointDto from these, runs the removal validation and packs everything into one
 * detail response. Both methods turn any Throwable, Errors included, into a
 * GlobalSearchServiceException, so callers see only that one exception type.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.savepoint.SavepointDetailResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchSavepointIntegration
	implements GlobalSearchCategoryIntegration {

	@Autowired
	private GlobalSearchSavepointService globalSearchSavepointService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private BackupObjectService backupObjectService;
	@Autowired
	private BackupDtoConverter backupDtoConverter;
	@Autowired
	private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
	@Autowired
	private TapeCartridgeService tapeCartridgeService;
	@Autowired
	private JobDtoConversionService jobDtoConversionService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;

	@Override
	@Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
	public List<ItemDto> search(final String searchText, final int limit)
		throws GlobalSearchServiceException {
		try {
			return globalSearchSavepointService.searchByName(searchText, limit);
		}
		catch (final Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	@Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
	public SavepointDetailResponse getDetail(final String vid,
		@N
		final Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
		try {
			// InventoryTypeService.fromVid splits the vid into a pair, and only its second
			// element, used as the savepoint id, is read here.
			final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			final Savepoint savepoint = gr.get(Savepoint.class, pair.getTwo());
			final BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
			BackupRepositoryDto brDto = null;
			TapeCartridgeDto tcDto = null;
			// The repository decides which branch runs: a repository gives a repository DTO and a
			// data storage type, otherwise a cartridge DTO is built, and the other DTO stays null.
			final BackupRepository br = backupObject.getRepository();
			BackupRepository.DATA_STORAGE_TYPE dataStorageType = null;
			if (br != null) {
				brDto = backupDtoConverter.toDto(br,
					DatetimeUtils.getCurrentDatetime());
				dataStorageType = br.getDataStorageType();
			} else {
				// When the backup object has no last cartridge, tcDto stays null, so the response
				// can carry neither a repository nor a cartridge.
				final TapeCartridge cartridge = tapeCartridgeService
					.getLastCartridgeByBo(backupObject);
				tcDto = cartridge == null ? null : tapeCartridgeDtoConverter
					.toDto(cartridge);
			}

			// The same instant is passed both to the DTO creation and to the expiration reference
			// lookup, so both see one consistent time.
			final DateTime now = DatetimeUtils.getCurrentDatetime();
			// In the tape branch br and dataStorageType are still null here, and they are passed
			// on as null to getExpirationReference and convertTo.
			final SavepointDto dto = jobDtoConversionService.create(savepoint,
				backupObject.isAccessible(), now, backupRepositoryService
					.getExpirationReference(br, now), DtoHelperService.convertTo(
						ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class,
						dataStorageType));
			// Runs only after the DTO is built, because the removal check receives the finished
			// DTO together with the backup object and the savepoint.
			backupObjectService.validateSavepointRemoval(backupObject, savepoint, dto);

			return new SavepointDetailResponse().setSavepoint(dto)
				.setBackupRepository(brDto).setTapeCartridge(tcDto)
				.setBackupObject(backupDtoConverter.toDto(backupObject));
		}
		catch (final Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

}
