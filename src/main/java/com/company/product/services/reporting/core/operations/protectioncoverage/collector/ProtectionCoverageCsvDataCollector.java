/*
 * Builds the CSV source data for the protection coverage report by merging the rows of every
 * enabled reporting integration into one table. The private collectData gathers the enabled
 * responses from all integrations, orders them by weight and concatenates their header arrays,
 * keeping item blocks and parent item blocks as separate records. collectInternal then moves the
 * shared savepoint, verification and job columns to the end and places each block's own columns
 * side by side at a running offset. It fills the shared trailing columns through toCsvRow, puts
 * the header row first and wraps the rows in a ReportCsvSourceDataDto.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; supports accepts only the CSV output type.
 */
@Service
public class ProtectionCoverageCsvDataCollector implements ProtectionCoverageDataCollector {

    private static final String DELIMITER = ";";

    @Autowired
    protected StorageFolderService storageFolderService;

    /**
     * Supplies the ReportingIntegration instances that collectData queries.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    public boolean supports(final ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    /**
     * Any Throwable from collection, including runtime errors, is rethrown wrapped in a
     * ReportingServiceException.
     */
    @Override
    public SourceDataDto collectData(final ReportingConstants.OUTPUT_TYPE outputType, final DateTimeZone clientZone) throws ReportingServiceException {
        try {
            return collectInternal(outputType);
        } catch (final Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public int getProtectedItemAmount(final SourceDataDto sourceDataDto) {
        return 0;
    }

    @Override
    public int getTotalItemAmount(final SourceDataDto sourceDataDto) {
        return 0;
    }

    private ReportCsvSourceDataDto collectInternal(final ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        final CsvRecordsInfo dataToExport = collectData(outputType);
        final List<String> headers = dataToExport.headers;
        final List<CsvHypervisorRecordsInfo> values = dataToExport.recordInfo;

        // Localized labels of the shared columns; a block's header counts as shared only when it
        // equals one of these strings exactly.
        final String savepointHeader = Lang.get("service.reporting.pc.savepoint", new Object[0]);
        final String verificationHeader = Lang.get("service.reporting.pc.verification", new Object[0]);
        final String jobHeader = Lang.get("service.reporting.pc.job", new Object[0]);

        // Recorded before the removal below, because afterwards the list no longer holds these
        // labels.
        final boolean hasSavepoint = headers.contains(savepointHeader);
        final boolean hasVerification = headers.contains(verificationHeader);

        // shared columns are moved to the end of the header list
        headers.removeIf(header -> header.equals(savepointHeader)
                || header.equals(verificationHeader) || header.equals(jobHeader));
        if (hasSavepoint) {
            headers.add(savepointHeader);
        }
        if (hasVerification) {
            headers.add(verificationHeader);
        }
        // The job column is appended even if no block has it, so it is always the last column and
        // the only one that gets the not-protected text.
        headers.add(jobHeader);

        final List<String[]> rows = new ArrayList<>();

        // Index of the first column of the current block's private columns in the full header
        // list; it grows block by block in weight order.
        int offset = 0;
        for (final CsvHypervisorRecordsInfo headersAndRows : values) {
            // maps a shared column index in the full header list to its index in this hypervisor's rows
            final Map<Integer, Integer> mappingTable = new HashMap<>();
            final String[] hypervisorHeaders = headersAndRows.headers;
            for (int i = 0; i < hypervisorHeaders.length; i++) {
                final String hypervisorHeader = hypervisorHeaders[i];
                if (hypervisorHeader.equals(savepointHeader) ||
                        hypervisorHeader.equals(verificationHeader) ||
                        hypervisorHeader.equals(jobHeader)) {
                    // Since duplicates were removed and each shared label re-added once, this
                    // finds the single trailing copy.
                    final int fullHeadersIndex = headers.indexOf(hypervisorHeader);
                    if (fullHeadersIndex != -1) {
                        mappingTable.put(fullHeadersIndex, i);
                    }
                }
            }

            for (final String[] row : headersAndRows.rows) {
                // Cells this block does not cover stay null, so each block fills only its own
                // columns and the shared ones.
                final String[] csvRow = toCsvRow(row, headers.size(), offset, mappingTable, headers.indexOf(jobHeader));
                rows.add(csvRow);
            }
            // Skips this block's private columns: the unprotected header count when nonzero,
            // otherwise its header count minus its shared columns. Example: headers [Name, Host,
            // Job] with a count of 0 and one shared column move the offset from 0 to 2.
            offset += headersAndRows.privateHeaderCount != 0 ? headersAndRows.privateHeaderCount
                    : headersAndRows.headers.length - mappingTable.size();
        }
        // Inserted at the front after all data rows are built, so the header row comes first.
        rows.add(0, headers.toArray(new String[0]));

        return new ReportCsvSourceDataDto(rows);
    }

    private CsvRecordsInfo collectData(final ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        final Collection<ReportingIntegration> integrations = integrationLocatorService.getIntegrations(ReportingIntegration.class).getIntegrations();
        final List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        for (final ReportingIntegration integration : integrations) {
            final List<CollectProtectionCoverageInfoResponse> collectResponse = integration.collectProtectionCoverageInfo(outputType);
            for (final CollectProtectionCoverageInfoResponse response : collectResponse) {
                // Disabled responses are dropped here, so the loop below only sees enabled ones.
                if (!response.isEnabled()) {
                    continue;
                }
                responses.add(response);
            }
        }
        // Ascending weight; this order fixes both the left-to-right order of the blocks' columns
        // and the order of their rows.
        responses.sort(Comparator.comparingInt(CollectProtectionCoverageInfoResponse::getWeight));

        final List<CsvHypervisorRecordsInfo> records = new ArrayList<>();
        final List<String> headers = new ArrayList<>();
        for (final CollectProtectionCoverageInfoResponse response : responses) {
            if (response.isEnabled()) {
                final String[] protectedItemHeaders = response.getProtectedItemsInfo().getHeaders();
                // The number of private columns of this block is taken from the unprotected item
                // headers, not the protected ones.
                final int privateHeaderCount = response.getUnprotectedItemsInfo().getHeaders().length;

                final List<String[]> rows = response.getAllRows();
                ProtectionCoverageCollectorUtils.sortRows(rows, privateHeaderCount);

                // Shared labels are added here too, once per block; collectInternal removes these
                // duplicates before re-adding each label once.
                headers.addAll(Arrays.asList(protectedItemHeaders));
                records.add(new CsvHypervisorRecordsInfo(privateHeaderCount, protectedItemHeaders, rows));

                if (response.getProtectedParentItemsInfo() != null) {
                    final String[] protectedParentItemHeaders = response.getProtectedParentItemsInfo().getHeaders();
                    // Without unprotected parent info the count is 0, so collectInternal falls
                    // back to the parent header count minus its shared columns.
                    final int privateParentHeaderCount = response.getUnprotectedParentItemsInfo() != null ?
                            response.getUnprotectedParentItemsInfo().getHeaders().length : 0;

                    final List<String[]> parentRows = response.getAllParentRows();
                    // A parent block is added only when it has rows, so empty parent data adds no
                    // columns.
                    if (parentRows.size() > 0) {
                        ProtectionCoverageCollectorUtils.sortRows(parentRows, privateParentHeaderCount);
                        headers.addAll(Arrays.asList(protectedParentItemHeaders));
                        records.add(new CsvHypervisorRecordsInfo(privateParentHeaderCount, protectedParentItemHeaders, parentRows));
                    }
                }
            } else {
                records.add(new CsvHypervisorRecordsInfo(0, ArrayUtils.EMPTY_STRING_ARRAY, Collections.emptyList()));
            }
        }
        return new CsvRecordsInfo(headers, records);
    }

    /**
     * Places a hypervisor row into the full column layout: private columns start at the offset,
     * shared columns are taken through the mapping table.
     */
    private String[] toCsvRow(final String[] value, final int columnCount, final int offset,
                              final Map<Integer, Integer> mappingTable, final int showNotProtectedForColumn) {
        final String[] csvRow = new String[columnCount];
        final int sharedColumnCount = mappingTable.size();
        for (int i = 0; i < columnCount; i++) {
            final Integer hypervisorHeaderIndex = mappingTable.get(i);
            if (hypervisorHeaderIndex == null) {
                // Example: full headers [Name, Host, VM, Cluster, Savepoint, Job] and a block [VM,
                // Cluster, Savepoint, Job] at offset 2 with mapping {4=2, 5=3}; columns 2 and 3
                // take value[0] and value[1]. This expects a block's private values to come before
                // its shared ones in each row.
                if (i >= offset && i < value.length + offset - sharedColumnCount) {
                    csvRow[i] = value[i - offset];
                }
            } else {
                // A dash marks a missing value: the job column shows the not-protected text and
                // any other shared column is left blank.
                if ("-".equals(value[hypervisorHeaderIndex])) {
                    csvRow[i] = i == showNotProtectedForColumn ? Lang.get("service.reporting.pc.not.protected", new Object[0]) : "";
                } else {
                    // Multi-line values become one line, so "a\nb" yields "a;b"; split drops empty
                    // tokens, so "a\n\nb" also yields "a;b".
                    csvRow[i] = StringUtils.joinWith(DELIMITER, StringUtils.split(value[hypervisorHeaderIndex], "\n"));
                }
            }
        }
        return csvRow;
    }

    /**
     * The merged header list, with duplicates of shared labels, and the per-block records, in
     * weight order.
     */
    private class CsvRecordsInfo {
        private final List<String> headers;
        private final List<CsvHypervisorRecordsInfo> recordInfo;

        public CsvRecordsInfo(final List<String> headers, final List<CsvHypervisorRecordsInfo> recordInfo) {
            this.headers = headers;
            this.recordInfo = recordInfo;
        }
    }

    /**
     * One block of rows, either items or parent items of a single response, together with its own
     * header array.
     */
    private class CsvHypervisorRecordsInfo {
        /**
         * Zero for a parent block without unprotected info, which makes collectInternal derive the
         * offset step from the headers instead.
         */
        private final int privateHeaderCount;
        private final String[] headers;
        private final List<String[]> rows;

        public CsvHypervisorRecordsInfo(final int privateHeaderCount, final String[] headers, final List<String[]> rows) {
            this.privateHeaderCount = privateHeaderCount;
            this.headers = headers;
            this.rows = rows;
        }
    }
}
