/*
 * Builds a plain-text expert licensing report from LicensingService support data. The report has
 * three sections: hosts with their socket counts, tenant allocations, and licensed units grouped
 * by job. Each section begins with a localized header from wrapHeader, and a missing section
 * prints the localized not-available text instead. Lines end in CRLF. In the usage section, units
 * are numbered continuously across regular and NAS entries, and jobs share a second counter.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectExpertLicensingReport {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private JobService jobService;

    /**
     * Sections are always written in this order: hosts, tenant allocations, usage. Any failure is
     * wrapped in LicensingServiceException.
     */
    public String run() throws LicensingServiceException {
        try {
            StringBuilder report  = new StringBuilder();

            SupportData supportData = licensingService.getSupportData();

            String NA = Lang.get("common.na");

            report.append(wrapHeader("services.licensing.expert.report.host.info.title"));

            Map<String,UsedHostInfo> hostToInfo = supportData.getLumSupportData().getHostToInfo();

            // Only a null map prints the NA line; an empty map prints nothing under the header.
            if (hostToInfo == null) {
                report.append(NA + "\r\n\r\n");
            } else {
                // A one-element array serves as the counter because a lambda may capture only
                // effectively final locals. The pre-increment numbers hosts from 1.
                int[] hostCounter = {0};
                hostToInfo.values().forEach(it -> {
                    // The host's socket-count text is passed as additional info, so it appears on
                    // its own line under the unit.
                    dumpUnit(report, ++hostCounter[0], it.identifier(), Lang.get("services.licensing.expert.report.host.info", it.socketCount()), NA);
                });

            }

            report.append(wrapHeader("services.licensing.expert.report.tenant.info.title"));

            Map<String, AllocationInfo> tenantInfo = supportData.getLumSupportData().getTenantAllocationInfo();

            // Unlike the host section, an empty tenant map also prints NA.
            if (tenantInfo == null || tenantInfo.isEmpty()) {
                report.append(NA + "\r\n\r\n");
            } else {
                // append(Object) writes the map through its toString.
                report.append(new SerializationUtils.PrettyPrintingMap(tenantInfo));
            }

            report.append(wrapHeader("services.licensing.expert.report.usage.info.title"));

            UsageInfo usageInfo = supportData.getLumSupportData().getUsageInfo();

            if (usageInfo == null) {
                report.append(NA + "\r\n\r\n");
            } else {

                // Both counters are shared by collect and collectNas, so NAS units and their jobs
                // continue the numbering of the regular ones.
                int[] unitCounter = {0};
                int[] jobCounter  = {0};

                usageInfo.getAllLicensedUnitIdentifiers(new UsageInfo.CollectClosure() {
                    public void collect(Map<Long, Collection<LicensedUnitIdentifier>> jobToEntryMap) {
                        for (Map.Entry<Long, Collection<LicensedUnitIdentifier>> entry: jobToEntryMap.entrySet()) {
                            // Only positive job ids get a header with the looked-up job name.
                            // Units under any other key follow on without a header.
                            if (entry.getKey() > 0L) {
                                String jobName = jobService.getJobName(entry.getKey());
                                printJobStartsHeader(jobName, report, ++jobCounter[0]);
                            }
                            for (LicensedUnitIdentifier lui: entry.getValue()) {
                                // Usage units carry no additional info.
                                dumpUnit(report, ++unitCounter[0], lui, null, NA);
                            }
                        }
                    }

                    @Override
                    public void collectNas(Map<Long, Collection<UsedNasInfo>> jobToEntryMapNas) {
                        for (Map.Entry<Long, Collection<UsedNasInfo>> entry: jobToEntryMapNas.entrySet()) {
                            if (entry.getKey() > 0L) {
                                String jobName = jobService.getJobName(entry.getKey());
                                printJobStartsHeader(jobName, report, ++jobCounter[0]);
                            }
                            for (UsedNasInfo uni: entry.getValue()) {
                                dumpUnit(report, ++unitCounter[0], uni.identifier(), null, NA);
                            }
                        }
                    }

                });
            }

            return report.toString();
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Frames the numbered job line with the equals separator on both sides, with a line break
     * before it and a blank line after it.
     */
    private static void printJobStartsHeader(String jobName, StringBuilder report, int jobCounter) {
        report.append(
                "\r\n" +
                        Lang.get("services.licensing.expert.report.job.separator.equals") +
                        " " +
                        Lang.get("services.licensing.expert.report.job.starts", jobCounter, RenderingUtils.prettyEmpty(jobName)) +
                        " " +
                        Lang.get("services.licensing.expert.report.job.separator.equals") +
                        "\r\n\r\n");
    }

    @NotNull
    private static String wrapHeader(String key) {
        // The header is the separator line, then the localized title, then the separator again,
        // each ending in CRLF.
        String SEP = Lang.get("services.licensing.expert.report.separator");
        return SEP + "\r\n" + Lang.get(key) + "\r\n" + SEP + "\r\n";
    }

    /**
     * Formats one unit entry with its position, identifier, resource name, type, protected targets
     * and description, followed by a blank line. Extra info, when given, is placed on its own
     * line.
     */
    private void dumpUnit(StringBuilder report, int position, LicensedUnitIdentifier identifier, @N String additionalInfo, String NA) {
        report.append(
                Lang.get(
                        "services.licensing.expert.report.unit.info",
                        position,
                        identifier.getIdentifier(),
                        identifier.getResourceName(),
                        identifier.getType(),
                        dumpProtectedVids(NA, identifier.getProtectedVids()),
                        identifier.getDescription(),
                        additionalInfo == null ? "" : "\r\n" + additionalInfo
                ) + "\r\n\r\n"
        );
    }

    /**
     * Returns an empty builder when there are no protected ids. With more than one id, a leading
     * CRLF starts the list on a new line, while a single id stays inline. Each id is resolved
     * through InventoryUtils and shown with its display name, or with NA when it does not resolve.
     */
    private StringBuilder dumpProtectedVids(String NA, Set<String> protectedVids) {
        StringBuilder targetInfo = new StringBuilder();
        if (protectedVids == null || protectedVids.isEmpty()) return targetInfo;
        if (protectedVids.size() > 1) targetInfo.append("\r\n");
        protectedVids.forEach(it -> {
            Identifiable item = (Identifiable) InventoryUtils.get(genericResolver, it);
            String name = item == null ? NA : item.getDisplayName();
            targetInfo.append(Lang.get("services.licensing.expert.report.target.info", it, name) + "\r\n");
        });
        return targetInfo;
    }
}
