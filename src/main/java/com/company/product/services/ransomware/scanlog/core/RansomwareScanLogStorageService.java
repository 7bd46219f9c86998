/*
 * Persists each ransomware scan attempt as a JSON file under a per-tenant storage folder and
 * records a metadata row that points at the file by a relative path. It then serves paged, sorted
 * views of those logs and deletes them. A write goes temp file, then atomic move, then metadata
 * save, and the file is removed again if the metadata save fails. Every read starts from metadata:
 * either one attempt by scanLogId, or all attempts of a savepoint, windowed by attempt createdTime
 * or fully merged, sorted in memory and capped. Deletion removes rows and files, checks each path
 * stays inside the tenant base folder by canonical path, and prunes folders left empty; metadata
 * can also be purged first and its files deleted later from captured references.
 */
package com.company.product.services.ransomware.scanlog.core;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScanLogMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stores ransomware scan logs on disk.
 *
 * One scan log file is saved per scan attempt under:
 * <storage>/ransomware-scan-logs/<repositoryUuid>/<backupObjectId>/<savepointId>/<scanLogId>.json
 */
@Service
public class RansomwareScanLogStorageService {

	/**
	 * Sort names are matched after upper-casing with Locale.ROOT, so "created" or "Detection_Date"
	 * also take the attempt-date path. Both names give the same order because every item's
	 * detection date is its attempt's createdTime.
	 */
	private static final String SORT_FIELD_DETECTION_DATE = "DETECTION_DATE";
	private static final String SORT_FIELD_CREATED = "CREATED";

	/** When a non-date sort needs a full merge, warn if the attempt count is at least this or estimated rows are at least {@link #LARGE_FALLBACK_ESTIMATED_ROW_COUNT}. */
	private static final int LARGE_FALLBACK_METADATA_COUNT = 100;
	/**
	 * Both thresholds use >=, so exactly 100 attempts or 5,000 estimated rows already warn; they
	 * only affect logging, never what is read.
	 */
	private static final long LARGE_FALLBACK_ESTIMATED_ROW_COUNT = 5_000L;

	/**
	 * Caps for {@link #readMergedLogsForSavepointWithFullMerge} (non-date sorts). Beyond either limit, only
	 * the newest attempts by metadata {@code createdTime} are merged so memory and I/O stay bounded.
	 */
	private static final int FULL_MERGE_HARD_CAP_METADATA_COUNT = 1_000;
	/**
	 * The entry check in readMergedLogsForSavepoint uses strict >, so exactly 1,000 attempts or
	 * 100,000 estimated rows still merge in full; the estimates come from metadata, not from the
	 * files.
	 */
	private static final long FULL_MERGE_HARD_CAP_ESTIMATED_ROW_COUNT = 100_000L;

	/** Number of savepoint ids queried per metadata batch. */
	private static final int METADATA_PURGE_BATCH_SIZE = 500;

	/**
	 * Receives every warning, error and info message key emitted here; the qualifier selects one
	 * specific Alerter bean.
	 */
	@Autowired
	@Qualifier("AlerterRansomwareDetection")
	private Alerter alerter;

	/*
		Unknown properties are ignored when reading scan logs; null fields are omitted when writing.
	 */
	private final ObjectMapper objectMapper;

	/**
	 * Resolves the per-tenant base folder for the name "ransomware-scan-logs"; every stored path
	 * is relative to that folder.
	 */
	@Autowired
	private StorageFolderService storageFolderService;

	/**
	 * Saves, queries and removes SavepointRansomwareScanLogMetadata rows; metadata is the only
	 * index into the files, so a file with no row is never found by any read.
	 */
	@Autowired
	private GenericResolver genericResolver;

	/**
	 * The mapper needs nothing injected, so it is set up here rather than in init.
	 */
	public RansomwareScanLogStorageService() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Register a Joda DateTime (de)serializer so timestamps round-trip as ISO-8601 strings.
		SimpleModule jodaLikeModule = new SimpleModule();
		jodaLikeModule.addSerializer(DateTime.class, new JsonSerializer<DateTime>() {
			@Override
			public void serialize(DateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
				if (value == null) {
					gen.writeNull();
				} else {
					gen.writeString(ISODateTimeFormat.dateTime().print(value));
				}
			}
		});
		jodaLikeModule.addDeserializer(DateTime.class, new JsonDeserializer<DateTime>() {
			@Override
			public DateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
				String text = p.getText();
				// An empty string reads back as null instead of failing; any other text must be
				// ISO-8601 or parseDateTime throws IllegalArgumentException.
				if (text == null || text.isEmpty()) {
					return null;
				}
				return ISODateTimeFormat.dateTimeParser().parseDateTime(text);
			}
		});
		mapper.registerModule(jodaLikeModule);
		this.objectMapper = mapper;
	}

	@PostConstruct
	public void init() throws StorageFolderServiceException {
		storageFolderService.register("ransomware-scan-logs", true, false);
	}

	/**
	 * Stores a full ransomware scan log to disk and stores its metadata.
	 *
	 * @param context scan context (tenant/repo/backupObject/savepoint)
	 * @param scanLog scan log object to store
	 * @return generated scanLogId
	 * @throws RansomwareScanLogStorageException when IO/JSON write fails
	 */
	public String saveLog(ScanContext context, RansomwareScanLog scanLog) throws RansomwareScanLogStorageException {
		try {
			// Null arguments and missing ids surface as unchecked IllegalArgumentException or
			// NullPointerException, not as RansomwareScanLogStorageException, because the outer
			// catch only wraps storage and I/O exceptions.
			if (context == null) {
				throw new IllegalArgumentException("Scan context must not be null");
			}
			if (scanLog == null) {
				throw new IllegalArgumentException("Scan log must not be null");
			}

			// tenantId and repositoryUuid may be null: a null or empty repositoryUuid becomes the
			// "unknown" folder, while both ids are turned into folder names with toString and must
			// be present.
			Objects.requireNonNull(context.getBackupObjectId(), "context.backupObjectId");
			Objects.requireNonNull(context.getSavepointId(), "context.savepointId");

			// The random UUID is both the file name and the metadata key that readLog looks up.
			String scanLogId = UUID.randomUUID().toString();
			File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", context.getTenantId());
			File targetFolder = buildTargetFolder(baseFolder,
					context.getRepositoryUuid(), context.getBackupObjectId(), context.getSavepointId());
			// createDirectories does not fail when the folders exist, so later attempts for the
			// same savepoint add another file beside earlier ones.
			Files.createDirectories(targetFolder.toPath());

			String fileName = scanLogId + ".json";
			File targetFile = new File(targetFolder, fileName);
			// The file is complete before its metadata row exists, so no read, which always starts
			// from metadata, finds a row pointing at a half-written file.
			writeScanLogToFile(scanLog, targetFile);

			// The stored path is relative to the tenant base folder and uses "/", e.g.
			// "repo_1/42/7/<uuid>.json" for repository "repo:1", backup object 42 and savepoint 7.
			String relativePath = buildRelativePath(
					context.getRepositoryUuid(), context.getBackupObjectId(), context.getSavepointId(), fileName
			);

			// scanMethod is stored as null; the infected count is the size of the log's path list,
			// 0 when that list is null; a log without createdTime gets the current time, so rows
			// saved here never carry a null createdTime.
			SavepointRansomwareScanLogMetadata metadata = new SavepointRansomwareScanLogMetadata()
					.setScanLogId(scanLogId)
					.setTenantId(context.getTenantId())
					.setRepositoryUuid(context.getRepositoryUuid())
					.setBackupObjectId(context.getBackupObjectId())
					.setSavepointId(context.getSavepointId())
					.setScanResultType(toScanDiskResponseResultType(scanLog.getScanResultType()))
					.setScanMethod(null)
					.setCreatedTime(scanLog.getCreatedTime() != null ? scanLog.getCreatedTime() : DateTime.now())
					.setAntivirusName(scanLog.getAntivirusName())
					.setInfectedFileCount(scanLog.getInfectedFiles() != null ? (long) scanLog.getInfectedFiles().size() : 0L)
					.setScanLogPath(relativePath);

			try {
				genericResolver.save(metadata);
			} catch (RuntimeException saveFailure) {
				/*
					Metadata save failed after the log file was already written to disk. Remove the orphaned
					JSON so a partial insert does not leave an untracked file under the savepoint folder.
				 */
				try {
					Files.deleteIfExists(targetFile.toPath());
				} catch (IOException cleanupFailure) {
					alerter.l7warn("services.ransomware.scan.log.orphan.file.delete.failed", new Object[]{targetFile.getAbsolutePath()});
					alerter.error(cleanupFailure);
				}
				// The original failure is rethrown unwrapped after cleanup, so callers see the
				// resolver's RuntimeException rather than RansomwareScanLogStorageException.
				throw saveFailure;
			}

			return scanLogId;
		} catch (StorageFolderServiceException | IOException e) {
			throw new RansomwareScanLogStorageException("Failed to store ransomware scan log", e);
		}
	}

	/**
	 * Default view of one attempt: newest detection date first; since every row of one attempt
	 * shares that date, the stable sort keeps the rows in built order.
	 */
	public ScanLogPage readLog(String scanLogId, int page, int pageSize) throws RansomwareScanLogStorageException {
		return readLog(scanLogId, page, pageSize, SORT_FIELD_DETECTION_DATE, false);
	}

	/**
	 * Reads one attempt through its metadata; an unknown id or a missing file raises
	 * RansomwareScanLogStorageException, while an empty id raises IllegalArgumentException, which
	 * the catch does not wrap.
	 */
	public ScanLogPage readLog(String scanLogId, int page, int pageSize, String sortField, boolean sortAsc) throws RansomwareScanLogStorageException {
		try {
			if (scanLogId == null || scanLogId.isEmpty()) {
				throw new IllegalArgumentException("scanLogId must not be empty");
			}

			List<SavepointRansomwareScanLogMetadata> metadataList = genericResolver.getMultipleByAttribute(
					SavepointRansomwareScanLogMetadata.class,
					null,
					new Object[]{"scanLogId", scanLogId}
			);

			if (metadataList == null || metadataList.isEmpty()) {
				throw new RansomwareScanLogStorageException("No metadata found for scanLogId=" + scanLogId);
			}

			// Only the first matching row is used; ids are created by UUID.randomUUID in saveLog.
			SavepointRansomwareScanLogMetadata metadata = metadataList.get(0);

			File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", metadata.getTenantId());
			// The relative path is resolved against the base folder of that row's tenant, so the
			// same path under another tenant is a different file.
			File logFile = new File(baseFolder, metadata.getScanLogPath());
			if (!logFile.exists() || !logFile.isFile()) {
				throw new RansomwareScanLogStorageException("Scan log file does not exist: " + logFile.getAbsolutePath());
			}

			// All rows of the attempt are built before sorting, so the unwindowed builder is used
			// here rather than a slice.
			List<ScanLogItem> allItems = buildItemsFromLogFile(metadata, logFile);
			return paginateScanLogItems(allItems, scanLogId, metadata, page, pageSize, sortField, sortAsc);
		} catch (StorageFolderServiceException | IOException e) {
			throw new RansomwareScanLogStorageException("Failed to read ransomware scan log", e);
		}
	}

	/**
	 * Loads every scan attempt metadata row for a savepoint, optionally sorts the combined items,
	 * and returns one paginated page. Summary is built from the latest attempt
	 * ({@code createdTime} max).
	 *
	 * <p><strong>Sort field:</strong> {@code DETECTION_DATE} (default) and {@code CREATED} sort by
	 * each savepoint attempt's {@code createdTime}; each attempt log is read to count its rows, but items are
	 * built only for attempts that intersect the requested window. With {@code sortAsc=false} the newest
	 * attempts come first; {@code sortAsc=true} returns the oldest scan rows first.</p>
	 *
	 * <p><strong>Other sort fields</strong> (e.g. {@code NAME}, {@code DESCRIPTION}, {@code TYPE}) use
	 * {@link #readMergedLogsForSavepointWithFullMerge}, which reads every attempt log off disk
	 * (subject to {@link #FULL_MERGE_HARD_CAP_METADATA_COUNT} / {@link #FULL_MERGE_HARD_CAP_ESTIMATED_ROW_COUNT}).</p>
	 *
	 * @param savepointId savepoint id; null returns an empty page
	 */
	public ScanLogPage readMergedLogsForSavepoint(Long savepointId, int page, int pageSize, String sortField, boolean sortAsc) {
		if (savepointId == null) {
			return emptyMergedScanLogPage(page, pageSize);
		}

		List<SavepointRansomwareScanLogMetadata> metadataList = genericResolver.getMultipleByAttribute(
				SavepointRansomwareScanLogMetadata.class,
				null,
				new Object[]{"savepointId", savepointId}
		);
		if (metadataList == null || metadataList.isEmpty()) {
			return emptyMergedScanLogPage(page, pageSize);
		}

		// Null becomes DETECTION_DATE; unknown names fall through to the full merge with a
		// comparator that leaves the merged order unchanged.
		String normalizedSortField = normalizeSortField(sortField);
		// Summary uses the latest attempt regardless of sort order or paging.
		SavepointRansomwareScanLogMetadata latestForSummary = findLatestMetadata(metadataList);
		String summaryScanLogId = latestForSummary != null ? latestForSummary.getScanLogId() : null;

		if (isDetectionDateSort(normalizedSortField)) {
			return readMergedLogsForSavepointByDate(metadataList, summaryScanLogId, latestForSummary, page, pageSize, sortAsc);
		}

		// Estimates come from metadata alone, e.g. attempts INFECTED with 4 files, SUCCESS, and
		// WARNING with 0 files give 5 + 1 + 1 = 7.
		long estimatedRows = metadataList.stream().mapToLong(RansomwareScanLogStorageService::estimateItemCountFromMetadata).sum();
		boolean exceedsHardCap = metadataList.size() > FULL_MERGE_HARD_CAP_METADATA_COUNT || estimatedRows > FULL_MERGE_HARD_CAP_ESTIMATED_ROW_COUNT;
		List<SavepointRansomwareScanLogMetadata> mergeInput;
		// Above either cap, older attempts are dropped before any file is read and the page is
		// marked truncated; below them, at most a warning is logged and every attempt is read.
		if (exceedsHardCap) {
			mergeInput = truncateForHardCap(metadataList);
			alerter.l7warn("services.ransomware.scan.log.full.merge.truncated", new Object[]{
					metadataList.size(),
					estimatedRows,
					FULL_MERGE_HARD_CAP_METADATA_COUNT,
					FULL_MERGE_HARD_CAP_ESTIMATED_ROW_COUNT
			});
		} else {
			maybeLogLargeFallback(normalizedSortField, metadataList);
			mergeInput = metadataList;
		}

		// Total, page items and summary count then cover only the attempts in mergeInput, so a
		// truncated page's total is smaller than the full history.
		ScanLogPage result = readMergedLogsForSavepointWithFullMerge(
				mergeInput, summaryScanLogId, latestForSummary, page, pageSize, normalizedSortField, sortAsc);
		if (exceedsHardCap) {
			result.setTruncated(true);
		}
		return result;
	}

	/**
	 * Keeps only the newest attempts by metadata {@code createdTime} (descending) up to the metadata count and estimated row caps so the
	 * scan never loads an unbounded repository history. Caller includes {@code truncated=true} in the response.
	 */
	private static List<SavepointRansomwareScanLogMetadata> truncateForHardCap(List<SavepointRansomwareScanLogMetadata> metadataList) {
		List<SavepointRansomwareScanLogMetadata> sorted = new ArrayList<>(metadataList);
		// Descending order with nulls last, so attempts lacking createdTime are the first to be
		// dropped.
		sorted.sort(buildMetadataCreatedTimeComparator(false));
		List<SavepointRansomwareScanLogMetadata> kept = new ArrayList<>();
		long keptRows = 0L;
		for (SavepointRansomwareScanLogMetadata metadata : sorted) {
			long estimate = estimateItemCountFromMetadata(metadata);
			// The newest attempt is always kept, so a single large attempt still shows.
			if (kept.size() >= FULL_MERGE_HARD_CAP_METADATA_COUNT
					|| (!kept.isEmpty() && keptRows + estimate > FULL_MERGE_HARD_CAP_ESTIMATED_ROW_COUNT)) {
				break;
			}
			kept.add(metadata);
			keptRows += estimate;
		}
		return kept;
	}

	/**
	 * Full-merge path: read all attempt logs off disk, sort and paginate in memory.
	 * Summary is built from the {@code latestMetadata} passed by the caller.
	 */
	private ScanLogPage readMergedLogsForSavepointWithFullMerge(
			List<SavepointRansomwareScanLogMetadata> metadataList,
			String summaryScanLogId,
			SavepointRansomwareScanLogMetadata latestMetadata,
			int page,
			int pageSize,
			String sortField,
			boolean sortAsc) {
		// Attempts with an invalid stored path, a missing file or an unreadable file add no rows;
		// errors are reported and the remaining attempts are still merged.
		List<ScanLogItem> merged = new ArrayList<ScanLogItem>();
		for (SavepointRansomwareScanLogMetadata metadata : metadataList) {
			if (!isScanLogPathValid(metadata.getScanLogPath())) {
				continue;
			}

			try {
				File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", metadata.getTenantId());
				File logFile = new File(baseFolder, metadata.getScanLogPath());
				if (!logFile.exists() || !logFile.isFile()) {
					continue;
				}
				// Each attempt's rows carry that attempt's createdTime as detection date, or the
				// current time when it has none.
				merged.addAll(buildItemsFromLogFile(metadata, logFile));
			} catch (IOException | StorageFolderServiceException e) {
				// Keep paging resilient when a single attempt file cannot be read.
				alerter.error(e);
			}
		}

		return paginateMergedScanLogItems(merged, summaryScanLogId, latestMetadata, page, pageSize, sortField, sortAsc);
	}

	/**
	 * Date-sorted savepoint page: order attempts by {@code createdTime}, build items only
	 * for attempts intersecting the requested result window.
	 * {@code DETECTION_DATE} / {@code CREATED} follow the same attempt timestamp.
	 */
	private ScanLogPage readMergedLogsForSavepointByDate(
			List<SavepointRansomwareScanLogMetadata> metadataList,
			String summaryScanLogId,
			SavepointRansomwareScanLogMetadata latestMetadata,
			int page,
			int pageSize,
			boolean sortAsc) {
		// A size of 0 or less falls back to 100 and a negative page to 0; long arithmetic keeps
		// page times size from overflowing int. Example: page 2, size 10 asks for merged rows 20
		// to 29.
		int safePageSize = pageSize <= 0 ? 100 : pageSize;
		int safePage = Math.max(page, 0);
		long requestedFromIndex = (long) safePage * safePageSize;
		long requestedToIndex = requestedFromIndex + safePageSize;

		List<SavepointRansomwareScanLogMetadata> sortedMetadata = new ArrayList<SavepointRansomwareScanLogMetadata>(metadataList);
		// Rows inside one attempt keep their built order in both directions; sortAsc only reverses
		// the order of attempts.
		sortedMetadata.sort(buildMetadataCreatedTimeComparator(sortAsc));

		// Caches each tenant's base folder so a savepoint with many attempts resolves it once per
		// tenant.
		Map<String, File> baseFoldersByTenant = new HashMap<String, File>();
		List<ScanLogItem> pageItems = new ArrayList<ScanLogItem>();
		long total = 0L;

		for (SavepointRansomwareScanLogMetadata metadata : sortedMetadata) {
			if (!isScanLogPathValid(metadata.getScanLogPath())) {
				continue;
			}

			try {
				File logFile = resolveLogFile(metadata, baseFoldersByTenant);
				if (!logFile.exists() || !logFile.isFile()) {
					continue;
				}

				// Every remaining attempt file is parsed to count its rows, even when none land on
				// the page, so total is exact; only item building is skipped.
				RansomwareScanLog scanLog = readScanLogFromFile(logFile);
				int sessionTotal = countScanLogItems(scanLog, metadata);
				// Attempts that produce no rows are skipped without advancing total.
				if (sessionTotal <= 0) {
					continue;
				}

				// sessionFromIndex to sessionToIndex is this attempt's half-open range in the
				// merged order; attempts wholly before or after the window only add to total.
				long sessionFromIndex = total;
				long sessionToIndex = sessionFromIndex + sessionTotal;
				if (sessionToIndex <= requestedFromIndex || sessionFromIndex >= requestedToIndex) {
					total = sessionToIndex;
					continue;
				}

				// Trace for page 2, size 10 (window 20 to 30) with attempts of 15, 8 and 12 rows:
				// the first, 0 to 15, is skipped; the second, 15 to 23, gives offset 5 and limit
				// min(10, 30-20) = 10, yielding rows 5 to 7; the third, 23 to 35, gives offset 0
				// and limit min(7, 30-23) = 7. The page holds 10 items and total is 35.
				int sessionOffset = (int) Math.max(0L, requestedFromIndex - sessionFromIndex);
				int sessionLimit = (int) Math.min(safePageSize - pageItems.size(),
						requestedToIndex - Math.max(requestedFromIndex, sessionFromIndex));
				// The limit reaches 0 once the page is full, yet later attempts are still read so
				// their rows count toward total.
				if (sessionLimit > 0) {
					DateTime attemptDate = metadata.getCreatedTime() != null ? metadata.getCreatedTime() : DateTime.now();
					pageItems.addAll(buildScanLogItemPageSlice(scanLog, metadata, attemptDate, sessionOffset, sessionLimit));
				}
				total = sessionToIndex;
			} catch (IOException | StorageFolderServiceException e) {
				// Keep pagination resilient when a single attempt file cannot be read.
				alerter.error(e);
				// An unreadable attempt advances total by its metadata estimate instead of a real
				// count, so later attempts keep a position in the merged order.
				total += estimateItemCountFromMetadata(metadata);
			}
		}

		// Page and page size echo the normalized values, not the raw arguments.
		return buildMergedScanLogPage(pageItems, total, summaryScanLogId, latestMetadata, safePage, safePageSize);
	}

	private static String normalizeSortField(String sortField) {
		return sortField != null ? sortField.toUpperCase(Locale.ROOT) : SORT_FIELD_DETECTION_DATE;
	}

	private static boolean isDetectionDateSort(String sortField) {
		return SORT_FIELD_DETECTION_DATE.equals(sortField) || SORT_FIELD_CREATED.equals(sortField);
	}

	/**
	 * Orders savepoint scan attempts by {@code createdTime} only. Null timestamps sort first ascending.
	 */
	private static Comparator<SavepointRansomwareScanLogMetadata> buildMetadataCreatedTimeComparator(boolean sortAsc) {
		// Null createdTime sorts before any date ascending and after every date once reversed for
		// descending.
		Comparator<SavepointRansomwareScanLogMetadata> comparator = Comparator.comparing(
				SavepointRansomwareScanLogMetadata::getCreatedTime,
				Comparator.nullsFirst(Comparator.naturalOrder()));
		return sortAsc ? comparator : comparator.reversed();
	}

	private static SavepointRansomwareScanLogMetadata findLatestMetadata(List<SavepointRansomwareScanLogMetadata> metadataList) {
		// Descending order, so the first element is the newest; a row with null createdTime is
		// picked only when no row has a date.
		return metadataList.stream()
				.sorted(buildMetadataCreatedTimeComparator(false))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Visibility for operators when a savepoint with a non-date sort still reads every attempt from disk.
	 */
	private void maybeLogLargeFallback(String sortField, List<SavepointRansomwareScanLogMetadata> metadataList) {
		long estimatedRows = metadataList.stream()
				.mapToLong(RansomwareScanLogStorageService::estimateItemCountFromMetadata)
				.sum();
		if (metadataList.size() >= LARGE_FALLBACK_METADATA_COUNT || estimatedRows >= LARGE_FALLBACK_ESTIMATED_ROW_COUNT) {
			alerter.l7warn("services.ransomware.scan.log.fallback.full.merge.large",
					new Object[]{sortField, metadataList.size(), estimatedRows});
		}
	}

	/**
	 * Cheap row-count estimate from attempt metadata (no disk read). Used for merge caps, warnings and
	 * as the row count of an attempt whose log cannot be read.
	 */
	private static long estimateItemCountFromMetadata(SavepointRansomwareScanLogMetadata metadata) {
		// Null infected count counts as 0. Example: INFECTED with 4 files gives 5, one row per
		// path plus the closing row; INFECTED with 0 files gives 2, placeholder plus closing row;
		// WARNING with files gives 2.
		long infectedCount = metadata.getInfectedFileCount() != null ? metadata.getInfectedFileCount() : 0L;
		ScanDiskResponse.SCAN_RESULT_TYPE scanResultType = metadata.getScanResultType();
		if (scanResultType == ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED) {
			return infectedCount > 0 ? infectedCount + 1L : 2L; // summary + placeholder or one row per path
		}
		if (scanResultType == ScanDiskResponse.SCAN_RESULT_TYPE.WARNING) {
			return infectedCount > 0 ? 2L : 1L;
		}
		if (scanResultType == ScanDiskResponse.SCAN_RESULT_TYPE.ERROR || scanResultType == ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS) {
			return 1L;
		}
		return infectedCount > 0 ? infectedCount + 1L : 1L;
	}

	private File resolveLogFile(
			SavepointRansomwareScanLogMetadata metadata,
			Map<String, File> baseFoldersByTenant) throws StorageFolderServiceException {
		File baseFolder = baseFoldersByTenant.get(metadata.getTenantId());
		if (baseFolder == null) {
			baseFolder = storageFolderService.getFolder("ransomware-scan-logs", metadata.getTenantId());
			// A null folder fails here with NullPointerException, which the read loop's catch does
			// not handle, so the whole request ends.
			Objects.requireNonNull(baseFolder, "No storage folder for tenant " + metadata.getTenantId());
			baseFoldersByTenant.put(metadata.getTenantId(), baseFolder);
		}
		return new File(baseFolder, metadata.getScanLogPath());
	}

	private static ScanLogPage emptyMergedScanLogPage(int page, int pageSize) {
		// Same defaults as the paging methods: size of 0 or less becomes 100, negative page 0; the
		// summary is null and truncated stays false.
		int safePageSize = pageSize <= 0 ? 100 : pageSize;
		int safePage = Math.max(page, 0);
		return new ScanLogPage()
				.setSummary(null)
				.setItems(Collections.<ScanLogItem>emptyList())
				.setTotal(0L)
				.setPage(safePage)
				.setPageSize(safePageSize);
	}

	private List<ScanLogItem> buildItemsFromLogFile(SavepointRansomwareScanLogMetadata metadata, File logFile) throws IOException {
		RansomwareScanLog scanLog = readScanLogFromFile(logFile);
		// A row without createdTime gets the current time on each read, so its rows' dates differ
		// between calls.
		DateTime detectionDate = metadata.getCreatedTime() != null ? metadata.getCreatedTime() : DateTime.now();
		return buildScanLogItems(scanLog, metadata, detectionDate);
	}

	private ScanLogPage paginateScanLogItems(
			List<ScanLogItem> allItems,
			String scanLogId,
			SavepointRansomwareScanLogMetadata metadata,
			int page,
			int pageSize,
			String sortField,
			boolean sortAsc) {
		long total = allItems.size();

		// Sorting happens on the full list before slicing, so each page follows the global order.
		Comparator<ScanLogItem> comparator = buildItemComparator(sortField, sortAsc);
		allItems.sort(comparator);

		int safePageSize = pageSize <= 0 ? 100 : pageSize;
		int safePage = Math.max(page, 0);
		// Example: total 25, page 2, size 10 gives rows 20 to 24; page 3 gives fromIndex 25 and an
		// empty page rather than an exception.
		int fromIndex = (int) Math.min(total, (long) safePage * safePageSize);
		int toIndex = (int) Math.min(total, (long) fromIndex + safePageSize);
		List<ScanLogItem> pageItems = fromIndex < allItems.size()
				? new ArrayList<ScanLogItem>(allItems.subList(fromIndex, Math.min(toIndex, allItems.size())))
				: new ArrayList<ScanLogItem>();

		// infectedFileCount carries the number of rows built for the attempt, including
		// placeholder and closing rows, not the metadata's infected count; INFECTED with 4 files
		// reports 5.
		ScanLogPageSummary summary = new ScanLogPageSummary()
				.setScanLogId(scanLogId)
				.setRepositoryUuid(metadata.getRepositoryUuid())
				.setBackupObjectId(metadata.getBackupObjectId())
				.setSavepointId(metadata.getSavepointId())
				.setScanResultType(metadata.getScanResultType())
				.setScanMethod(metadata.getScanMethod())
				.setCreatedTime(metadata.getCreatedTime())
				.setAntivirusName(metadata.getAntivirusName())
				.setInfectedFileCount(total);

		return new ScanLogPage()
				.setSummary(summary)
				.setItems(pageItems)
				.setTotal(total)
				.setPage(safePage)
				.setPageSize(safePageSize);
	}

	private ScanLogPage paginateMergedScanLogItems(
			List<ScanLogItem> merged,
			String summaryScanLogId,
			SavepointRansomwareScanLogMetadata latestMetadata,
			int page,
			int pageSize,
			String sortField,
			boolean sortAsc) {
		long total = merged.size();

		Comparator<ScanLogItem> comparator = buildItemComparator(sortField, sortAsc);
		merged.sort(comparator);

		int safePageSize = pageSize <= 0 ? 100 : pageSize;
		int safePage = Math.max(page, 0);
		int fromIndex = (int) Math.min(total, (long) safePage * safePageSize);
		int toIndex = (int) Math.min(total, (long) fromIndex + safePageSize);
		List<ScanLogItem> pageItems = fromIndex < merged.size()
				? new ArrayList<ScanLogItem>(merged.subList(fromIndex, Math.min(toIndex, merged.size())))
				: new ArrayList<ScanLogItem>();

		// Summary stays null only when no latest attempt was passed; its count is again the merged
		// row total.
		ScanLogPageSummary summary = null;
		if (latestMetadata != null) {
			summary = new ScanLogPageSummary()
					.setScanLogId(summaryScanLogId)
					.setRepositoryUuid(latestMetadata.getRepositoryUuid())
					.setBackupObjectId(latestMetadata.getBackupObjectId())
					.setSavepointId(latestMetadata.getSavepointId())
					.setScanResultType(latestMetadata.getScanResultType())
					.setScanMethod(latestMetadata.getScanMethod())
					.setCreatedTime(latestMetadata.getCreatedTime())
					.setAntivirusName(latestMetadata.getAntivirusName())
					.setInfectedFileCount(total);
		}

		return new ScanLogPage()
				.setSummary(summary)
				.setItems(pageItems)
				.setTotal(total)
				.setPage(safePage)
				.setPageSize(safePageSize);
	}

	private ScanLogPage buildMergedScanLogPage(
			List<ScanLogItem> pageItems,
			long total,
			String summaryScanLogId,
			SavepointRansomwareScanLogMetadata latestMetadata,
			int page,
			int pageSize) {
		// Used by the date path, where total was counted across all attempts while pageItems holds
		// only the window.
		return new ScanLogPage()
				.setSummary(buildScanLogPageSummary(summaryScanLogId, latestMetadata, total))
				.setItems(pageItems)
				.setTotal(total)
				.setPage(page)
				.setPageSize(pageSize);
	}

	/**
	 * Same summary shape as the other two builders, with infectedFileCount set to the given row
	 * total; returns null without a latest attempt.
	 */
	private static ScanLogPageSummary buildScanLogPageSummary(
			String summaryScanLogId,
			SavepointRansomwareScanLogMetadata latestMetadata,
			long total) {
		if (latestMetadata == null) {
			return null;
		}
		return new ScanLogPageSummary()
				.setScanLogId(summaryScanLogId)
				.setRepositoryUuid(latestMetadata.getRepositoryUuid())
				.setBackupObjectId(latestMetadata.getBackupObjectId())
				.setSavepointId(latestMetadata.getSavepointId())
				.setScanResultType(latestMetadata.getScanResultType())
				.setScanMethod(latestMetadata.getScanMethod())
				.setCreatedTime(latestMetadata.getCreatedTime())
				.setAntivirusName(latestMetadata.getAntivirusName())
				.setInfectedFileCount(total);
	}

	private static Comparator<ScanLogItem> buildItemComparator(String sortField, boolean sortAsc) {
		// Unknown field names return a comparator that treats all items as equal, and sortAsc is
		// ignored for them, so the stable sort leaves the input order.
		String field = sortField != null ? sortField.toUpperCase(Locale.ROOT) : SORT_FIELD_DETECTION_DATE;
		Comparator<ScanLogItem> cmp;

		if ("NAME".equals(field)) {
			cmp = Comparator.comparing(ScanLogItem::getName, Comparator.nullsFirst(String::compareToIgnoreCase));
		} else if ("DESCRIPTION".equals(field)) {
			cmp = Comparator.comparing(ScanLogItem::getDescription, Comparator.nullsFirst(String::compareToIgnoreCase));
		} else if ("TYPE".equals(field)) {
			// TYPE compares the enum constant name ignoring case; a null type sorts as the empty
			// string, ahead of any name when ascending.
			cmp = Comparator.comparing(
					item -> item.getType() != null ? item.getType().name() : "",
					Comparator.nullsFirst(String::compareToIgnoreCase));
		} else if (SORT_FIELD_DETECTION_DATE.equals(field) || SORT_FIELD_CREATED.equals(field)) {
			// Null detection dates sort first ascending and last after reversal.
			cmp = Comparator.comparing(ScanLogItem::getDetectionDate, Comparator.nullsFirst(AbstractInstant::compareTo));
		} else {
			return (a, b) -> 0;
		}
		return sortAsc ? cmp : cmp.reversed();
	}

	private static List<ScanLogItem> buildScanLogItems(
			RansomwareScanLog scanLog,
			SavepointRansomwareScanLogMetadata metadata,
			DateTime detectionDate) {
		// An unbounded slice: offset 0 and a limit of Integer.MAX_VALUE keep every row.
		return buildScanLogItemPageSlice(scanLog, metadata, detectionDate, 0, Integer.MAX_VALUE);
	}

	/**
	 * Counts rows exactly as buildScanLogItemPageSlice emits them, without building any; both must
	 * change together or the date path's windows drift from the rows it builds.
	 */
	private static int countScanLogItems(RansomwareScanLog scanLog, SavepointRansomwareScanLogMetadata metadata) {
		List<String> infectedFiles = scanLog.getInfectedFiles() != null
				? scanLog.getInfectedFiles()
				: Collections.<String>emptyList();

		ScanDiskResponse.SCAN_RESULT_TYPE resultType = resolveResultType(scanLog, metadata);
		SavepointRansomwareScan.SCAN_STATUS status = resolveSavepointStatus(scanLog, metadata, infectedFiles.size());

		// Clean and no-threat statuses give one row whatever the result type.
		if (SavepointRansomwareScan.SCAN_STATUS.CLEAN.equals(status) || SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.equals(status)) {
			return 1;
		}

		// Infected: two rows when the result is WARNING or ERROR or no path is listed, otherwise
		// one per path plus a closing row, e.g. 3 paths give 4.
		if (SavepointRansomwareScan.SCAN_STATUS.INFECTED.equals(status) || resultType == ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED) {
			if (resultType == ScanDiskResponse.SCAN_RESULT_TYPE.WARNING || resultType == ScanDiskResponse.SCAN_RESULT_TYPE.ERROR) {
				return 2;
			}
			if (infectedFiles.isEmpty()) {
				return 2;
			}
			return infectedFiles.size() + 1;
		}

		if (resultType == ScanDiskResponse.SCAN_RESULT_TYPE.WARNING || resultType == ScanDiskResponse.SCAN_RESULT_TYPE.ERROR) {
			return 1;
		}

		// Any other combination, such as a stored NOT_SCANNED status with a SUCCESS result, yields
		// no row, and the date path then skips the attempt.
		return 0;
	}

	/**
	 * Builds only scan-log items that fall in the requested savepoint result window.
	 * Same logic as {@link #buildScanLogItems} without materializing unrelated rows.
	 *
	 * @param offset first item index in the full list to include
	 * @param limit  maximum items to return
	 */
	private static List<ScanLogItem> buildScanLogItemPageSlice(
			RansomwareScanLog scanLog,
			SavepointRansomwareScanLogMetadata metadata,
			DateTime detectionDate,
			int offset,
			int limit) {
		List<ScanLogItem> items = new ArrayList<ScanLogItem>();
		// A limit of 0 or less returns an empty list before the log is inspected.
		if (limit <= 0) {
			return items;
		}

		List<String> infectedFiles = scanLog.getInfectedFiles() != null
				? scanLog.getInfectedFiles()
				: Collections.<String>emptyList();

		ScanDiskResponse.SCAN_RESULT_TYPE resultType = resolveResultType(scanLog, metadata);
		SavepointRansomwareScan.SCAN_STATUS status = resolveSavepointStatus(scanLog, metadata, infectedFiles.size());
		// currentIndex is the row's position within this attempt; addWindowedItem keeps a row only
		// when its index is at or after offset and the list still has room.
		int currentIndex = 0;

		// Status is checked first: a CLEAN or NO_THREAT_DETECTED status gives its single row even
		// when the result type says INFECTED.
		if (SavepointRansomwareScan.SCAN_STATUS.CLEAN.equals(status)) {
			addWindowedItem(items, offset, limit, currentIndex, new ScanLogItem()
					.setName(Lang.get("services.savepoint.ransomware.create.scan.log.clean"))
					.setType(ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS)
					.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.CLEAN)
					.setDescription(scanLog.getCleanReason())
					.setDetectionDate(detectionDate));
			return items;
		}

		if (SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED.equals(status)) {
			addWindowedItem(items, offset, limit, currentIndex, new ScanLogItem()
					.setName(Lang.get("services.savepoint.ransomware.create.scan.log.safe"))
					.setType(ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS)
					.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED)
					.setDescription(Lang.get("services.savepoint.ransomware.create.scan.log.safe.description"))
					.setDetectionDate(detectionDate));
			return items;
		}

		// Example: a WARNING result with 3 infected paths and no stored status derives INFECTED,
		// so it yields the unknown-error row and the closing row; the 3 paths are not listed.
		if (SavepointRansomwareScan.SCAN_STATUS.INFECTED.equals(status) || resultType == ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED) {
			if (resultType == ScanDiskResponse.SCAN_RESULT_TYPE.WARNING || resultType == ScanDiskResponse.SCAN_RESULT_TYPE.ERROR) {
				addWindowedItem(items, offset, limit, currentIndex++, new ScanLogItem()
						.setName(Lang.get("services.savepoint.ransomware.create.scan.log.error.unknown.name"))
						.setType(resultType)
						.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.INFECTED)
						.setDescription(Lang.get("services.savepoint.ransomware.create.scan.log.error.unknown.description"))
						.setDetectionDate(detectionDate));
			} else if (infectedFiles.isEmpty()) {
				addWindowedItem(items, offset, limit, currentIndex++, new ScanLogItem()
						.setName(Lang.get("services.savepoint.ransomware.create.scan.log.infected.unknown.name"))
						.setType(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED)
						.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.INFECTED)
						.setDescription(Lang.get("services.savepoint.ransomware.create.scan.log.infected.unknown.description"))
						.setDetectionDate(detectionDate));
			} else {
				String description = Lang.get("services.savepoint.ransomware.create.scan.log.by.antivirus");
				// Every path gets an index even after the page is full; only the add is skipped,
				// so the closing row keeps index equal to the path count.
				for (String path : infectedFiles) {
					addWindowedItem(items, offset, limit, currentIndex++, new ScanLogItem()
							.setName(path)
							.setType(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED)
							.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.INFECTED)
							.setDescription(description)
							.setDetectionDate(detectionDate));
				}
			}

			// Each branch above uses at least one index, so every infected attempt ends with this
			// closing row at its last index.
			if (currentIndex > 0) {
				addWindowedItem(items, offset, limit, currentIndex, new ScanLogItem()
						.setName(Lang.get("services.savepoint.ransomware.create.scan.log.infected.default.name"))
						.setType(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED)
						.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.INFECTED)
						.setDescription(Lang.get("services.savepoint.ransomware.create.scan.log.by.antivirus"))
						.setDetectionDate(detectionDate));
			}
		} else if (resultType == ScanDiskResponse.SCAN_RESULT_TYPE.WARNING || resultType == ScanDiskResponse.SCAN_RESULT_TYPE.ERROR) {
			// Non-infected warning or error: one row marked NOT_SCANNED carrying the actual result
			// type.
			addWindowedItem(items, offset, limit, currentIndex, new ScanLogItem()
					.setName(Lang.get("services.savepoint.ransomware.create.scan.log.error.unknown.name"))
					.setType(resultType)
					.setSavepointStatus(SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED)
					.setDescription(Lang.get("services.savepoint.ransomware.create.scan.log.error.unknown.description"))
					.setDetectionDate(detectionDate));
		}

		return items;
	}

	private static void addWindowedItem(List<ScanLogItem> items, int offset, int limit, int index, ScanLogItem item) {
		// Rows are offered in index order, so once limit is reached later calls add nothing; e.g.
		// offset 5, limit 3 keeps indexes 5, 6 and 7.
		if (index >= offset && items.size() < limit) {
			items.add(item);
		}
	}

	private static ScanDiskResponse.SCAN_RESULT_TYPE resolveResultType(RansomwareScanLog scanLog, SavepointRansomwareScanLogMetadata metadata) {
		// The log's own type wins; metadata fills in only when the log has none.
		ScanDiskResponse.SCAN_RESULT_TYPE type = toScanDiskResponseResultType(scanLog.getScanResultType());
		return type != null ? type : metadata.getScanResultType();
	}

	private static SavepointRansomwareScan.SCAN_STATUS resolveSavepointStatus(
			RansomwareScanLog scanLog,
			SavepointRansomwareScanLogMetadata metadata,
			int infectedFileCount) {
		String statusName = scanLog.getSavepointRansomwareScanStatus();
		// Blank or unrecognized names fall back; valueOf needs the exact constant name, so a
		// lower-case name also falls back.
		if (statusName != null && !statusName.trim().isEmpty()) {
			try {
				return SavepointRansomwareScan.SCAN_STATUS.valueOf(statusName);
			} catch (IllegalArgumentException ignored) {
				// Fallback to derived status for unknown values.
			}
		}

		// The fallback reads the metadata's result type, not the log's, together with the log's
		// infected path count.
		return deriveStatusFromResultType(metadata != null ? metadata.getScanResultType() : null, infectedFileCount);
	}

	private static SavepointRansomwareScan.SCAN_STATUS deriveStatusFromResultType(
			ScanDiskResponse.SCAN_RESULT_TYPE scanResultType,
			int infectedFileCount) {
		// No result type at all counts as not scanned.
		if (scanResultType == null) {
			return SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED;
		}

		switch (scanResultType) {
			case SUCCESS:
				return SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED;
			case INFECTED:
				return SavepointRansomwareScan.SCAN_STATUS.INFECTED;
			// A warning with any infected path becomes INFECTED; without paths it reads as no
			// threat.
			case WARNING:
				return infectedFileCount > 0
						? SavepointRansomwareScan.SCAN_STATUS.INFECTED
						: SavepointRansomwareScan.SCAN_STATUS.NO_THREAT_DETECTED;
			// ERROR and any other constant map to NOT_SCANNED.
			default:
				return SavepointRansomwareScan.SCAN_STATUS.NOT_SCANNED;
		}
	}

	/**
	 * Returns the latest scanLogId for a savepoint by its stored metadata.
	 *
	 * @param savepointId savepoint id
	 * @return latest scanLogId or null if metadata/log is missing
	 */
	public String findLatestScanLogIdBySavepointId(Long savepointId) {
		if (savepointId == null) {
			return null;
		}

		List<SavepointRansomwareScanLogMetadata> metadataList = genericResolver.getMultipleByAttribute(
				SavepointRansomwareScanLogMetadata.class,
				null,
				new Object[]{"savepointId", savepointId}
		);

		if (metadataList == null || metadataList.isEmpty()) {
			return null;
		}

		// Select the most recent log for a savepoint.
		SavepointRansomwareScanLogMetadata latest = metadataList.stream()
				.sorted(Comparator.comparing(SavepointRansomwareScanLogMetadata::getCreatedTime).reversed())
				.findFirst()
				.orElse(null);

		if (latest == null) {
			return null;
		}

		// A missing file and an unresolved base folder both give null, the same answer as a
		// savepoint with no scans.
		try {
			File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", latest.getTenantId());
			File logFile = new File(baseFolder, latest.getScanLogPath());
			if (logFile.exists() && logFile.isFile()) {
				return latest.getScanLogId();
			}
			return null;
		} catch (StorageFolderServiceException e) {
			return null;
		}
	}

	/**
	 * Savepoints are handled in turn; a throw that escapes deleteLogsForSavepoint stops the
	 * remaining ids and is only reported, not rethrown.
	 */
	protected void deleteLogsForSavepoints(List<Long> savepointIds) {
		if (savepointIds == null || savepointIds.isEmpty()) {
			return;
		}

		final int count = savepointIds.size();

		alerter.l7info("services.ransomware.scan.log.removal.start", new Object[]{count, savepointIds});

		try {
			for (Long spId : savepointIds) {
				deleteLogsForSavepoint(spId);
			}
			alerter.l7info("services.ransomware.scan.log.removal.completed", new Object[]{count});
		} catch (Throwable t) {
			alerter.l7error("services.ransomware.scan.log.removal.fail", new Object[]{count, savepointIds});
			alerter.error(t);
		}
	}

	/**
	 * Removes every attempt metadata row for the savepoints in the given batch.
	 * Disk files are left on disk; the returned {@link ScanLogFileRef} rows can be passed to
	 * {@link #deleteLogFiles} later.
	 */
	public List<ScanLogFileRef> purgeMetadataForSavepoints(List<Long> savepointIds) {
		if (savepointIds == null || savepointIds.isEmpty()) {
			return Collections.emptyList();
		}

		// Null ids are dropped and duplicates removed before batching, so each metadata row is
		// queried and removed at most once.
		List<Long> ids = savepointIds.stream()
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}

		List<ScanLogFileRef> refs = new ArrayList<ScanLogFileRef>();
		for (int from = 0; from < ids.size(); from += METADATA_PURGE_BATCH_SIZE) {
			List<Long> batch = ids.subList(from, Math.min(from + METADATA_PURGE_BATCH_SIZE, ids.size()));
			// One IN query per batch of at most 500 savepoint ids.
			ListResult found = genericResolver.getList(SavepointRansomwareScanLogMetadata.class,
					Filter.create(Collections.singletonList(
							FilterCriterion.create("savepointId", FilterCriterion.TYPE.IN, new ArrayList<Object>(batch)))));

			if (found == null || found.getList() == null || found.getList().isEmpty()) {
				continue;
			}

			// Iterates a copy of the returned list, so removing rows does not depend on that list
			// staying unchanged.
			List<Object> rows = new ArrayList<Object>(found.getList());
			for (Object row : rows) {
				SavepointRansomwareScanLogMetadata metadata = (SavepointRansomwareScanLogMetadata) row;
				// The file reference is captured before the row is removed, since the row is the
				// only record of where the file lives.
				refs.add(new ScanLogFileRef()
						.setTenantId(metadata.getTenantId())
						.setScanLogPath(metadata.getScanLogPath()));
				genericResolver.remove(metadata);
			}
		}

		return refs;
	}

	/**
	 * Moves scan log metadata rows from one backup object id to another.
	 *
	 * @return number of metadata documents updated
	 */
	public int reassignMetadataBackupObject(Long fromBackupObjectId, Long toBackupObjectId) {
		// Null ids or a move onto the same id change nothing and report 0.
		if (fromBackupObjectId == null || toBackupObjectId == null || fromBackupObjectId.equals(toBackupObjectId)) {
			return 0;
		}

		List<SavepointRansomwareScanLogMetadata> metadataList = genericResolver.getMultipleByAttribute(
				SavepointRansomwareScanLogMetadata.class,
				null,
				new Object[]{"backupObjectId", fromBackupObjectId}
		);
		if (metadataList == null || metadataList.isEmpty()) {
			return 0;
		}

		for (SavepointRansomwareScanLogMetadata metadata : metadataList) {
			// Only backupObjectId changes; scanLogPath is not rewritten, so the file stays under
			// the old backup object folder and is still reached through the stored path.
			genericResolver.save(metadata.setBackupObjectId(toBackupObjectId));
		}
		// Counts every row found, since all of them pointed at the old id.
		return metadataList.size();
	}

	/**
	 * Re-points scan log metadata of the given savepoints to {@code toBackupObjectId}.
	 * Rows already pointing there are skipped.
	 *
	 * @return number of metadata documents updated
	 */
	public int reassignMetadataBackupObjectForSavepoints(List<Long> savepointIds, Long toBackupObjectId) {
		if (savepointIds == null || savepointIds.isEmpty() || toBackupObjectId == null) {
			return 0;
		}

		// Nulls and duplicates are dropped; a null target was already rejected above.
		List<Long> ids = savepointIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
		int reassigned = 0;
		for (int from = 0; from < ids.size(); from += METADATA_PURGE_BATCH_SIZE) {
			List<Long> batch = ids.subList(from, Math.min(from + METADATA_PURGE_BATCH_SIZE, ids.size()));
			ListResult found = genericResolver.getList(SavepointRansomwareScanLogMetadata.class,
					Filter.create(Collections.singletonList(
							FilterCriterion.create("savepointId", FilterCriterion.TYPE.IN, new ArrayList<Object>(batch)))).setUseUnlimitedCount(true));

			if (found == null || found.getList() == null || found.getList().isEmpty()) {
				continue;
			}

			List<SavepointRansomwareScanLogMetadata> existing = new ArrayList<SavepointRansomwareScanLogMetadata>();
			for (Object row : new ArrayList<Object>(found.getList())) {
				existing.add((SavepointRansomwareScanLogMetadata) row);
			}
			for (SavepointRansomwareScanLogMetadata metadata : existing) {
				// Rows already on the target are left alone and not counted, so the result can be
				// smaller than the number found.
				if (!toBackupObjectId.equals(metadata.getBackupObjectId())) {
					genericResolver.save(metadata.setBackupObjectId(toBackupObjectId));
					reassigned++;
				}
			}
		}
		return reassigned;
	}

	/** Deletes scan log files previously captured from metadata, removing folders that become empty. */
	public void deleteLogFiles(List<ScanLogFileRef> refs) {
		if (refs == null || refs.isEmpty()) {
			return;
		}

		for (ScanLogFileRef ref : refs) {
			String scanLogPath = ref.getScanLogPath();
			// Refs with a blank, absolute or ".."-containing path are skipped without a message.
			if (!isScanLogPathValid(scanLogPath)) {
				continue;
			}

			try {
				File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", ref.getTenantId());
				File logFile = new File(baseFolder, scanLogPath);
				// Missing files are passed over, so calling this twice with the same refs does
				// nothing more the second time.
				if (logFile.exists() && logFile.isFile()) {
					// The canonical check catches paths that reach outside the base through
					// symbolic links even after the textual check passed.
					if (!isUnderRansomwareScanLogsBase(baseFolder, logFile)) {
						alerter.l7warn("services.ransomware.scan.log.path.escapes.base", new Object[]{ref.getTenantId(), scanLogPath});
						continue;
					}
					File spFolder = logFile.getParentFile();
					// On a failed delete the folder cleanup is skipped for this ref and the next
					// ref is processed.
					if (!FileUtils.deleteQuietly(logFile)) {
						alerter.l7error("services.ransomware.scan.log.file.delete.failed", new Object[]{logFile.getAbsolutePath()});
						continue;
					}
					if (spFolder != null && spFolder.exists() && spFolder.isDirectory()) {
						// Removes the savepoint folder and then any parent folders left empty,
						// stopping below the base folder.
						deleteEmptyFolderIfSafe(spFolder, baseFolder);
					}
				}
			} catch (Throwable t) {
				alerter.l7error("services.ransomware.scan.log.file.delete.failed", new Object[]{scanLogPath});
				alerter.error(t);
			}
		}
	}

	/**
	 * Deletes all scan attempt logs for a savepoint: every metadata row plus on-disk JSON and the
	 * savepoint folder when it becomes empty.
	 */
	protected void deleteLogsForSavepoint(Long savepointId) {
		List<SavepointRansomwareScanLogMetadata> metadataList = genericResolver.getMultipleByAttribute(
				SavepointRansomwareScanLogMetadata.class,
				null,
				new Object[]{"savepointId", savepointId}
		);

		// No rows means nothing is deleted; files on disk without metadata are left in place.
		if (metadataList == null || metadataList.isEmpty()) {
			alerter.l7warn("services.ransomware.scan.log.metadata.not.found.savepoint", new Object[]{savepointId});
			return;
		}

		File spFolderToDelete = null;
		File baseFolderForSp = null;

		// Iterates a copy of the result list because rows are removed inside the loop.
		for (SavepointRansomwareScanLogMetadata metadata : new ArrayList<SavepointRansomwareScanLogMetadata>(metadataList)) {
			try {
				String scanLogPath = metadata.getScanLogPath();
				// A row with an unusable path is removed without touching disk.
				if (!isScanLogPathValid(scanLogPath)) {
					alerter.l7warn("services.ransomware.scan.log.invalid.path.savepoint", new Object[]{savepointId, metadata.getScanLogId()});
					genericResolver.remove(metadata);
					continue;
				}

				File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", metadata.getTenantId());
				File logFile = new File(baseFolder, scanLogPath);

				if (logFile.exists() && logFile.isFile()) {
					// A path that escapes the base keeps its file but still loses its metadata
					// row.
					if (!isUnderRansomwareScanLogsBase(baseFolder, logFile)) {
						alerter.l7warn("services.ransomware.scan.log.path.escapes.base", new Object[]{savepointId, scanLogPath});
						genericResolver.remove(metadata);
						continue;
					}
					// A failed delete is reported and the row is still removed below.
					if (!FileUtils.deleteQuietly(logFile)) {
						alerter.l7error("services.ransomware.scan.log.file.delete.failed", new Object[]{logFile.getAbsolutePath()});
					}
					File spFolder = logFile.getParentFile();
					if (spFolder != null && spFolder.exists() && spFolder.isDirectory()) {
						// Only the last parent folder seen is remembered; rows saveLog wrote for
						// one savepoint share a folder when repository and backup object were the
						// same at save time.
						spFolderToDelete = spFolder;
						baseFolderForSp = baseFolder;
					}
				}

				genericResolver.remove(metadata);
			} catch (Throwable t) {
				alerter.l7error("services.ransomware.scan.log.delete.error", new Object[]{savepointId, metadata.getScanLogId()});
				alerter.error(t);
			}
		}

		// Folder cleanup runs once after every row is processed, so the folder is checked only
		// after its files are gone.
		if (spFolderToDelete != null && baseFolderForSp != null && spFolderToDelete.exists()) {
			deleteEmptyFolderIfSafe(spFolderToDelete, baseFolderForSp);
		}
	}

	private void deleteEmptyFolderIfSafe(File folder, File baseFolder) {
		if (folder == null || !folder.exists() || !folder.isDirectory() || baseFolder == null) {
			return;
		}

		// Safety guard: only delete empty folders.
		File[] contents = folder.listFiles();
		// A folder with any entry is kept; this stops the upward cascade at the first folder that
		// still has content.
		if (contents != null && contents.length > 0) {
			return;
		}

		try {
			if (!isUnderRansomwareScanLogsBase(baseFolder, folder)) {
				return;
			}
			String baseCanonical = baseFolder.getCanonicalPath();
			String folderCanonical = folder.getCanonicalPath();
			if (folderCanonical.equals(baseCanonical)) {
				return; // never delete the ransomware-scan-logs base itself
			}
			if (!FileUtils.deleteQuietly(folder)) {
				alerter.l7warn("services.ransomware.scan.log.orphan.folder.delete.failed", new Object[]{folder.getAbsolutePath()});
				return;
			}

			// Cascade cleanup to ancestors if they also became empty.
			File parentFolder = folder.getParentFile();
			// Example: deleting repo_1/42/7 then tries repo_1/42 and repo_1, each only if empty;
			// the base itself is never removed.
			if (parentFolder != null && parentFolder.exists() && parentFolder.isDirectory()
					&& isUnderRansomwareScanLogsBase(baseFolder, parentFolder)
					&& !parentFolder.getCanonicalPath().equals(baseCanonical)) {
				deleteEmptyFolderIfSafe(parentFolder, baseFolder);
			}
		} catch (Throwable t) {
			// Failures are reported and swallowed; callers carry on as if the cleanup had run.
			alerter.l7warn("services.ransomware.scan.log.orphan.folder.delete.failed", new Object[]{folder.getAbsolutePath()});
			alerter.error(t);
		}
	}

	/**
	 * Deletes scan attempt logs for the repository through metadata rows whose {@code repositoryUuid} matches.
	 * Also removes each tenant's repository folder.
	 */
	protected void deleteLogsByRepository(String backupRepositoryUuid) {
		// A null or empty uuid does nothing.
		if (backupRepositoryUuid == null || backupRepositoryUuid.isEmpty()) {
			return;
		}

		try {
			// The rows are loaded once and kept, so deleteRepoFolders still knows each tenant
			// after the rows themselves are removed.
			List<SavepointRansomwareScanLogMetadata> metadataList = genericResolver.getMultipleByAttribute(
					SavepointRansomwareScanLogMetadata.class,
					null,
					new Object[]{"repositoryUuid", backupRepositoryUuid}
			);

			if (metadataList == null || metadataList.isEmpty()) {
				alerter.l7warn("services.ransomware.scan.log.metadata.not.found.repository", new Object[]{backupRepositoryUuid});
				return;
			}

			int metadataCount = metadataList.size();
			alerter.l7info("services.ransomware.scan.log.repository.cleanup.start", new Object[]{backupRepositoryUuid, metadataCount});

			// Remove metadata and on-disk files per savepoint.
			List<Long> savepointIds = metadataList.stream()
					.map(SavepointRansomwareScanLogMetadata::getSavepointId)
					.distinct()
					.collect(Collectors.toList());
			// Savepoints are deleted by id, so every row of those savepoints goes, including rows
			// whose repositoryUuid differs.
			deleteLogsForSavepoints(savepointIds);

			// Delete each tenant's repository folder including any leftover files.
			deleteRepoFolders(metadataList);

			alerter.l7info("services.ransomware.scan.log.repository.cleanup.completed", new Object[]{backupRepositoryUuid});
		} catch (Throwable t) {
			// Any failure is reported and not rethrown.
			alerter.l7error("services.ransomware.scan.log.repository.delete.failed", new Object[]{backupRepositoryUuid});
			alerter.error(t);
		}
	}

	private void deleteRepoFolders(List<SavepointRansomwareScanLogMetadata> metadataList) {
		// Tenant alone keys the set because, when called from deleteLogsByRepository, every row
		// shares one repositoryUuid.
		Set<String> processedTenants = new HashSet<String>();
		for (SavepointRansomwareScanLogMetadata metadata : metadataList) {
			String tenantId = metadata.getTenantId();
			String repositoryUuid = metadata.getRepositoryUuid();
			if (tenantId == null || repositoryUuid == null || processedTenants.contains(tenantId)) {
				continue;
			}
			processedTenants.add(tenantId);
			try {
				File baseFolder = storageFolderService.getFolder("ransomware-scan-logs", tenantId);
				// The folder name goes through safePathComponent, matching how buildTargetFolder
				// named it when logs were saved.
				File repoFolder = new File(baseFolder, safePathComponent(repositoryUuid));
				if (repoFolder.exists() && repoFolder.isDirectory()) {
					if (!isUnderRansomwareScanLogsBase(baseFolder, repoFolder)) {
						alerter.l7warn("services.ransomware.scan.log.folder.skip.path.escapes", new Object[]{repoFolder.getAbsolutePath()});
						continue;
					}
					try {
						String baseCanonical = baseFolder.getCanonicalPath();
						String repoCanonical = repoFolder.getCanonicalPath();
						// Stops the case where the repository folder resolves to the base itself;
						// deleteDirectory would otherwise remove every repository of the tenant.
						if (repoCanonical.equals(baseCanonical)) {
							alerter.l7warn("services.ransomware.scan.log.folder.skip.would.delete.base", new Object[]{});
							continue;
						}
						// Deletes recursively, including files that have no metadata.
						FileUtils.deleteDirectory(repoFolder);
					} catch (IOException e) {
						alerter.l7warn("services.ransomware.scan.log.orphan.folder.delete.failed", new Object[]{repoFolder.getAbsolutePath()});
						alerter.error(e);
					}
				}
			} catch (StorageFolderServiceException e) {
				alerter.l7warn("services.ransomware.scan.log.base.folder.resolve.failed", new Object[]{tenantId});
				alerter.error(e);
			}
		}
	}

	/**
	 * Layout is base, then sanitized repository, then backup object id, then savepoint id; both
	 * ids must be non-null, which saveLog checks first.
	 */
	private static File buildTargetFolder(File baseFolder, String repositoryUuid, Long backupObjectId, Long savepointId) {
		File repoFolder = new File(baseFolder, safePathComponent(repositoryUuid));
		File boFolder = new File(repoFolder, backupObjectId.toString());
		return new File(boFolder, savepointId.toString());
	}

	private static String buildRelativePath(String repositoryUuid, Long backupObjectId, Long savepointId, String fileName) {
		// Must give the same layout as buildTargetFolder, since readers resolve this string
		// against the base folder to find the file.
		return safePathComponent(repositoryUuid) + "/" + backupObjectId + "/" + savepointId + "/" + fileName;
	}

	private static String safePathComponent(String value) {
		// Null, empty, "." and ".." all map to "unknown", so every repository without a usable
		// uuid shares one folder.
		if (value == null || value.isEmpty()) {
			return "unknown";
		}
		// Characters other than letters, digits, dot, underscore and hyphen become "_", e.g.
		// "repo:1/a" becomes "repo_1_a"; dots survive, which is why the two dot-only names are
		// caught here.
		if (".".equals(value) || "..".equals(value)) {
			return "unknown";
		}
		// Keep strict control over characters used in generated storage paths.
		return value.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	private boolean isUnderRansomwareScanLogsBase(File baseFolder, File target) {
		try {
			String baseCanonical = baseFolder.getCanonicalPath();
			String targetCanonical = target.getCanonicalPath();
			// The separator suffix stops a sibling sharing the prefix, such as base "logs" against
			// "logs2/x", from passing; the base itself also counts as inside.
			return targetCanonical.startsWith(baseCanonical + File.separator) || targetCanonical.equals(baseCanonical);
		} catch (IOException e) {
			// An unresolvable canonical path counts as outside, so callers skip the delete.
			return false;
		}
	}

	private static boolean isScanLogPathValid(String scanLogPath) {
		if (scanLogPath == null || scanLogPath.isEmpty()) {
			return false;
		}
		// Prevent path traversal inside stored relative paths.
		if (scanLogPath.contains("..")) {
			return false;
		}
		// A leading slash or backslash would make the path absolute; the ".." test also rejects
		// names like "a..b.json".
		if (scanLogPath.startsWith("/") || scanLogPath.startsWith("\\")) {
			return false;
		}
		return true;
	}

	private static ScanDiskResponse.SCAN_RESULT_TYPE toScanDiskResponseResultType(RansomwareScanConstants.SCAN_RESULT_TYPE type) {
		if (type == null) {
			return null;
		}
		// Maps by constant name; valueOf throws IllegalArgumentException when the scan-result enum
		// has a name the disk-response enum lacks.
		return ScanDiskResponse.SCAN_RESULT_TYPE.valueOf(type.name());
	}

	private void writeScanLogToFile(RansomwareScanLog scanLog, File targetFile) throws IOException {
		// Atomic write prevents partial scan-log files if process fails mid-write.
		Path targetPath = targetFile.toPath();
		// The temp file sits beside the target, e.g. "<uuid>.json.tmp", so the move stays within
		// one directory and file system.
		Path tmpPath = targetPath.resolveSibling(targetFile.getName() + ".tmp");

		try (OutputStream out = Files.newOutputStream(tmpPath)) {
			// The whole log is serialized to a string first, so a serialization failure happens
			// before any byte is written.
			byte[] jsonBytes = objectMapper.writeValueAsString(scanLog).getBytes(StandardCharsets.UTF_8);
			out.write(jsonBytes);
		}

		try {
			// ATOMIC_MOVE throws if the file system cannot move atomically, and the temp file is
			// then removed before the error propagates.
			Files.move(tmpPath, targetPath, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			try {
				Files.deleteIfExists(tmpPath);
			} catch (IOException ignored) {
				// Best-effort temp file cleanup.
			}
			throw e;
		}
	}

	private RansomwareScanLog readScanLogFromFile(File logFile) throws IOException {
		// The shared mapper ignores unknown properties, so logs holding extra fields still load.
		try (InputStream in = Files.newInputStream(logFile.toPath())) {
			return objectMapper.readValue(in, RansomwareScanLog.class);
		}
	}

	@Data
	@Accessors(chain = true)
	public static class ScanContext {
		private String tenantId;
		private String repositoryUuid;
		private Long backupObjectId;
		private Long savepointId;
	}

	/** Captured before metadata delete so the log file can be deleted later. */
	@Data
	@Accessors(chain = true)
	public static class ScanLogFileRef {
		/**
		 * Both fields are needed to find the file again: tenant for the base folder and the
		 * relative path beneath it.
		 */
		private String tenantId;
		private String scanLogPath;
	}

	@Data
	@Accessors(chain = true)
	public static class ScanLogPage {
		private ScanLogPageSummary summary;
		private List<ScanLogItem> items;
		private long total;
		private int page;
		private int pageSize;
		/** True when savepoint merge hit hard caps and only the newest attempts were loaded. */
		private boolean truncated;
	}

	@Data
	@Accessors(chain = true)
	public static class ScanLogPageSummary {
		private String scanLogId;
		private String repositoryUuid;
		private Long backupObjectId;
		private Long savepointId;
		private ScanDiskResponse.SCAN_RESULT_TYPE scanResultType;
		private RansomwareScanConfiguration.SCAN_METHOD scanMethod;
		private DateTime createdTime;
		private String antivirusName;
		private Long infectedFileCount;
	}

	@Data
	@Accessors(chain = true)
	public static class ScanLogItem {
		/**
		 * name is either an infected file path or a localized label; detectionDate is the
		 * attempt's createdTime, or the read time when that is missing.
		 */
		private String name;
		private ScanDiskResponse.SCAN_RESULT_TYPE type;
		private SavepointRansomwareScan.SCAN_STATUS savepointStatus;
		private String description;
		private DateTime detectionDate;
	}
}
