/*
 * Stores one round of collected agenda records for a tenant, taken from a save request. save first
 * deletes stored rows that the collected data marks as deletable. It then splits the incoming
 * records into running and non-running, setting invalid ones aside for remote tenants. Running
 * records are reconciled in handleRunningActivity, and the rest are updated or inserted in
 * convertToTenantAgenda. Both paths call insertTenantAgendaList, which trims rows to fit the
 * request's limit and then fills agenda entities from getListEmptyTenantAgendaInsert in batches of
 * 1000. setTenantAgendaInfo is the one field-copy routine for both updates and inserts, and any
 * failure in save becomes a failed response instead of a thrown exception.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SaveCollectedTenantAgendaDataService {

    /**
     * Qualified alerter that receives the debug-mode progress messages and the per-batch error
     * reports from insertTenantAgendasInBatches.
     */
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    /**
     * Persistence entry point: saves single entities on update, saves lists on batch insert, and
     * runs the attribute query for running agendas.
     */
    @Autowired private GenericResolver gr;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private TenantAgendaService tenantAgendaService;

    /**
     * Number of incoming records handled per pass in insertTenantAgendasInBatches, so 2500 inserts
     * run as batches of 1000, 1000 and 500.
     */
    private int BATCH_SIZE = 1000;

    /**
     * Returns succeed with the tenant's agenda total after saving. That total stays 0 when the
     * request carries no collected data, because the whole block is skipped. Every Throwable,
     * including a failed cast of the collected data, is caught and turned into a failed response.
     */
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        try {
            // This start time covers the deletion step. It is reused for the final log only when
            // no non-running records were saved, since it is reset at the save step.
            DateTime startTime = DateTime.now();

            final TenantAgendaCollectedData collectedData = (TenantAgendaCollectedData) request.getCollectedData();
            final TenantDataCollectInfo tenantDataCollectDto = request.getTenantDataCollectDto();

            String tid = tenantDataCollectDto.getUuid();
            Long tenantId = tenantDataCollectDto.getId();

            int totalTenantAgendas = 0;
            int countCollectTimes = request.getCount();

            boolean isDebugMode = request.isDebugMode();

            // With null collected data nothing is deleted, saved or counted, and the response
            // reports 0.
            if (collectedData != null) {
                int limit = collectedData.getLimit();

                // remove not exist
                int rowsUpdated = tenantAgendaService.removeNotExist(tenantId, collectedData.getTenantAgendaDeletableInfoList(), limit);
                // The deletion step runs before any insert, so rows removed here free room under
                // the limit before insertTenantAgendaList counts the tenant's rows.
                if (isDebugMode) {
                    alerter.l7info(Options.prefixedBy(
                            tenantDataCollectDto,
                            tenantDataCollectDto.getName()
                    ), "services.mt.tenant.data.collect.agenda.delete.not.exist.finished",
                            CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                            rowsUpdated,
                            RenderingUtils.prettySeconds(startTime, DateTime.now()));
                }

                List<TenantAgendaCollectInfo> tenantAgendaCollectInfoList = collectedData
                        .getTenantAgendaCollectList();
                // check the running
                List<TenantAgendaCollectInfo> runningTenantAgendaList = new ArrayList<>();
                // These three lists start empty, so an empty incoming list skips both handling
                // steps below and logs an invalid count of 0.
                List<TenantAgendaCollectInfo> activeTenantAgendaList = new ArrayList<>();
                List<TenantAgendaCollectInfo> invalidTenantAgendaList = new ArrayList<>();

                if (!tenantAgendaCollectInfoList.isEmpty()) {
                    // Only remote tenants have records screened for validity. For local tenants
                    // every record is kept and the invalid list stays empty.
                    if (tenantDataCollectDto.isRemoteTenant()) {
                        // for remote tenant, set the invalid agendas aside
                        List<TenantAgendaCollectInfo> validTenantAgendaList = tenantAgendaCollectInfoList
                                .stream()
                                .peek(info -> {
                                    // The peek fills the invalid list as a side effect that
                                    // happens only because collect drives the stream. The filter
                                    // then drops the same records from the valid list.
                                    if (info.invalid())
                                        invalidTenantAgendaList.add(info);
                                })
                                .filter(info -> !info.invalid())
                                .collect(Collectors.toList());

                        // If every record was invalid, the running and active lists stay empty and
                        // nothing is saved in this round.
                        if (!validTenantAgendaList.isEmpty()) {
                            // partitioningBy always produces both keys. A record whose running
                            // flag is null counts as not running, because Boolean.TRUE.equals
                            // treats null as false.
                            Map<Boolean, List<TenantAgendaCollectInfo>> partitioned = validTenantAgendaList.stream()
                                    .collect(Collectors.partitioningBy(
                                            t -> Boolean.TRUE.equals(t.getRunning())));

                            // add - current running part
                            runningTenantAgendaList = partitioned.getOrDefault(true, new ArrayList<>());
                            // add - current active part
                            activeTenantAgendaList = partitioned.getOrDefault(false, new ArrayList<>());
                        }
                    } else {
                        // Here both partition keys are always present, so get(true) and get(false)
                        // never return null even when one side has no records.
                        Map<Boolean, List<TenantAgendaCollectInfo>> partitioned = tenantAgendaCollectInfoList
                                .stream()
                                .collect(Collectors.partitioningBy(
                                        t -> Boolean.TRUE.equals(t.getRunning())));

                        // add - current running part
                        runningTenantAgendaList = partitioned.get(true);
                        // add - current active part
                        activeTenantAgendaList = partitioned.get(false);
                    }
                }

                // handleRunningActivity removes from this list the records that already match a
                // stored running row, leaving only new running records to insert.
                if (!runningTenantAgendaList.isEmpty()) {
                    handleRunningActivity(
                            tenantDataCollectDto,
                            runningTenantAgendaList,
                            limit, countCollectTimes, isDebugMode
                    );
                }

                // Non-running records go through update-or-insert. The timer is reset so the final
                // log measures from this save onward.
                if (activeTenantAgendaList.size() > 0) {
                    startTime = DateTime.now();
                    // save all tenant agenda to db
                    convertToTenantAgenda(
                            tid,
                            tenantId,
                            activeTenantAgendaList,
                            limit,
                            countCollectTimes,
                            isDebugMode);
                }

                // Counts are read after all writes, so the final log and the response reflect this
                // round's deletes, updates and inserts.
                int totalGlobalEvents = tenantAgendaService.getTotalTenantAgendas();
                totalTenantAgendas = tenantAgendaService.getTotalTenantAgendasByTenant(tenantDataCollectDto.getUuid());
                if (isDebugMode) {
                    alerter.l7info(Options.prefixedBy(
                            tenantDataCollectDto,
                            tenantDataCollectDto.getName()
                    ), "services.mt.tenant.data.collect.agenda.save.finished",
                            CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                            countCollectTimes,
                            totalGlobalEvents,
                            totalTenantAgendas,
                            invalidTenantAgendaList.isEmpty() ? 0 : invalidTenantAgendaList.size(),
                            RenderingUtils.prettySeconds(startTime, DateTime.now()));
                }
            }

            // totalTenantAgendas is the per-tenant count read above, not the global count.
            return TenantDataCollectedSaveResponse.succeed(totalTenantAgendas);
        } catch (Throwable t) {
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    /**
     * Updates stored agendas that match an incoming record and collects the rest for insertion.
     * The log text is built in every case but is sent to the alerter only in debug mode.
     */
    private void convertToTenantAgenda(
            String tid,
            Long tenantId,
            List<TenantAgendaCollectInfo> tenantAgendaCollectInfoList,
            int limit, int countCollectTimes, boolean isDebugMode
    ) throws Exception {
        DateTime startTime = DateTime.now();
        // The opening bracket here and the closing one added at the end wrap the update text and
        // any insert text appended by insertTenantAgendaList into one log entry.
        StringBuilder logBuilder = new StringBuilder("[");
        logBuilder.append(Lang.get("services.mt.tenant.data.collect.agenda.save.start",
                CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                tenantId,
                countCollectTimes,
                tenantAgendaCollectInfoList.size()
        ));

        List<TenantAgendaCollectInfo> insertInfoList = new ArrayList<>();
        // - update the table tenant agenda for each row
        int updateCount = 0;
        for (TenantAgendaCollectInfo info : tenantAgendaCollectInfoList) {
            // - check if tenant agenda info is existed
            TenantAgenda existTenantAgendaByTenant = tenantAgendaService.getExist(tid, info, false);
            // Only fields from setTenantAgendaInfo change on an update. Tenant, type, vid and
            // created time are set only when a row is inserted, so a matched row keeps its
            // original values for them.
            if (existTenantAgendaByTenant != null) {
                // update existed tenant agenda
                setTenantAgendaInfo(existTenantAgendaByTenant, info);
                // - save info
                gr.save(existTenantAgendaByTenant);
                updateCount++;
            } else {
                insertInfoList.add(info);
            }
        }

        logBuilder.append(Lang.get("services.mt.tenant.data.collect.agenda.update.process.finished",
                updateCount,
                RenderingUtils.prettySeconds(startTime, DateTime.now())));

        // Inserts run only after all updates, so the row count taken inside insertTenantAgendaList
        // already includes every updated row.
        if (!insertInfoList.isEmpty()) {
            insertTenantAgendaList(tenantId, tid, insertInfoList, limit, logBuilder);
        }
        logBuilder.append("]");

        if (isDebugMode) {
            alerter.l7info(logBuilder.toString());
        }
    }

    /**
     * Makes room under the limit, then inserts. logBuilder may be null, as it is for the running
     * path, and then nothing is appended. Every Throwable is rethrown wrapped in
     * TenantAgendaManagementException.
     */
    private void insertTenantAgendaList(Long tenantId,
                                        String tid,
                                        List<TenantAgendaCollectInfo> insertInfoList,
                                        int limit,
                                        StringBuilder logBuilder) throws TenantAgendaManagementException {
        try {
            DateTime startTime = DateTime.now();
            // Both callers pass a non-empty list, so insertCount is above 0 in practice. The
            // method still handles 0 by skipping both the removal and the insert.
            int insertCount = insertInfoList.size();
            int updatedEmptyCount = 0;
            int curTotalTenant = 0;

            if (insertCount > 0) {
                int updateCount = 0;
                // The count uses the tenant uuid, while the removal below is keyed by the numeric
                // tenant id.
                curTotalTenant = tenantAgendaService.countTenantAgendas(tid, false);
                // This works out how many of the tenant's oldest agendas to remove so the inserts
                // fit within the limit. With limit 100: a current count of 100 and 30 inserts
                // removes 30. A current count of 90 and 30 inserts leaves 10 free slots, so 20 are
                // removed. A current count of 90 and 5 inserts removes none. A count already above
                // the limit also removes the excess: 120 with 10 inserts removes 30.
                if (curTotalTenant >= limit) {
                    // When the tenant is already full, this removes the excess plus one row per
                    // insert, capped at the current count. For example, 150 inserts against 100
                    // existing rows removes 100.
                    updateCount = Math.min(curTotalTenant - limit + insertCount, curTotalTenant);
                } else if (curTotalTenant < limit) {
                    // Free slots under the limit, e.g. limit 100 with 70 rows gives 30.
                    int emptyCount = limit - curTotalTenant;
                    if (insertCount > emptyCount) {
                        updateCount = insertCount - emptyCount;
                    }
                }

                // remove oldest events in case the number over limit
                if (updateCount > 0) {
                    // updatedEmptyCount holds the removal call's result, which the log below
                    // reports next to the planned insert count, the limit and the count read
                    // before removal.
                    updatedEmptyCount = tenantAgendaService.removeOldestTenantAgendasWithLimit(tenantId, updateCount);
                }
            }

            // log
            if (logBuilder != null) {
                logBuilder.append(Lang.get("services.mt.tenant.data.collect.agenda.update.before.insert.finished",
                        insertCount,
                        limit,
                        curTotalTenant,
                        updatedEmptyCount,
                        RenderingUtils.prettySeconds(startTime, DateTime.now())));
            }

            // - insert tenant agenda
            if (insertCount > 0) {
                // The timer is restarted so the insert log reports only the batch-insert time, not
                // the removal time.
                startTime = DateTime.now();
                insertTenantAgendasInBatches(tid, insertInfoList, logBuilder);
            }

            // log
            if (logBuilder != null) {
                // This logs the size of the list handed in, which can be more than the number
                // stored when a batch ran short of empty agendas.
                logBuilder.append(Lang.get("services.mt.tenant.data.collect.agenda.insert.process.finished",
                        insertInfoList.size(),
                        RenderingUtils.prettySeconds(startTime, DateTime.now())));
            }
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Assigns incoming records to agenda entities supplied by getListEmptyTenantAgendaInsert, in
     * slices of BATCH_SIZE. Each batch has its own try block, so an error in one batch is logged
     * and the loop moves on to the next.
     */
    private void insertTenantAgendasInBatches(
            String tid,
            List<TenantAgendaCollectInfo> insertInfoList,
            StringBuilder logBuilder) {

        int total = insertInfoList.size();
        for (int i = 0; i < total; i += BATCH_SIZE) {
            DateTime startTime = DateTime.now();
            List<TenantAgenda> preparedTenantAgendaInsertList = new ArrayList<>();

            try {
                int end = Math.min(i + BATCH_SIZE, total);
                // subList is a view, so the batch list shares the caller's list and is read but
                // not modified here.
                List<TenantAgendaCollectInfo> batchInfoList = insertInfoList.subList(i, end);
                // - Detect how much blank tenant agenda can be used
                List<TenantAgenda> emptyAgendas = tenantAgendaService.getListEmptyTenantAgendaInsert(batchInfoList.size());

                // A batch that gets no entities is logged and skipped. Its records are not stored.
                if (emptyAgendas.isEmpty() && logBuilder != null) {
                    logBuilder.append("No available empty tenant agendas for this batch. ");
                } else {
                    // Records are paired with entities by position, and the excess records in a
                    // short batch are left out. For example, 1000 records with 600 entities stores
                    // the first 600.
                    List<TenantAgendaCollectInfo> actualBatchInfoList = batchInfoList.subList(0, emptyAgendas.size());

                    for (int j = 0; j < emptyAgendas.size(); j++) {
                        TenantAgendaCollectInfo info = actualBatchInfoList.get(j);
                        TenantAgenda agenda = emptyAgendas.get(j);
                        // Tenant, type, vid and created time are set only on this insert path. The
                        // tenant is looked up again by uuid for every row.
                        agenda.setTenant(tenantService.getTenantByUuid(tid))
                                .setType(info.getType())
                                .setVid(info.getVid())
                                .setCreatedTime(info.getCreatedTime());
                        setTenantAgendaInfo(agenda, info);
                        preparedTenantAgendaInsertList.add(agenda);
                    }

                    // insert
                    gr.save(preparedTenantAgendaInsertList);

                    // log
                    if (logBuilder != null) {
                        logBuilder.append(MessageFormat.format(" Batch insert: ({0} items inserted. Spent time: {1}). ",
                                preparedTenantAgendaInsertList.size(),
                                RenderingUtils.prettySeconds(startTime, DateTime.now())));
                    }

                    // handle not enough tenant agenda available
                    if (emptyAgendas.size() < batchInfoList.size() && logBuilder != null) {
                        logBuilder.append(MessageFormat.format(" Warning: Only inserted {0} out of {1} items due to limited empty agendas. ",
                                emptyAgendas.size(), batchInfoList.size()));
                    }
                }
            } catch (Exception e) {
                // log the error and continue to the next batch
                if (logBuilder != null) {
                    logBuilder.append("Error during batch processing: ").append(e.getMessage()).append(" ");
                }
                // The error report includes the whole log text built so far, not just this batch's
                // message. Without a builder it falls back to the exception message alone.
                alerter.l7error(logBuilder != null ? logBuilder.toString()
                        : "Error during batch processing: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reconciles running agendas against the stored running rows. A stored running row that
     * matches an incoming record is kept as it is. A stored running row with no match is deleted,
     * and an incoming record with no match is inserted. For example, stored running ids 5, 7 and 9
     * with incoming records matching 5 and 9 plus one new record deletes 7 and inserts one row.
     */
    private void handleRunningActivity(TenantDataCollectInfo tenantDataCollectDto, List<TenantAgendaCollectInfo> insertInfoList, int limit, int countCollectTimes, boolean isDebugMode) throws TenantAgendaManagementException {
        try {
            DateTime startTime = DateTime.now();
            String tid = tenantDataCollectDto.getUuid();
            Long tenantId = tenantDataCollectDto.getId();
            int rowDeleted = 0;
            // List the agendas that are running in database.
            List<TenantAgenda> runningTenantAgendaList = gr.getMultipleByAttribute(
                    TenantAgenda.class
                    , Restriction.withAlias("tenant")
                    , "running", true, "tenant.id", tenantId);

            // Ids of every row stored as running for this tenant, the candidate set for deletion.
            List<Long> dbRunningIds = runningTenantAgendaList.stream().map(TenantAgenda::getId).collect(Collectors.toList());
            List<Long> existRunningIds = new ArrayList<>();
            if (insertInfoList != null && !insertInfoList.isEmpty()) {
                Iterator<TenantAgendaCollectInfo> iterator = insertInfoList.iterator();
                while (iterator.hasNext()) {
                    TenantAgendaCollectInfo info = iterator.next();
                    // check to remove it from the list
                    // find the same event in DB.
                    TenantAgenda existRunning = tenantAgendaService.getExist(tid, info, true);
                    if (existRunning != null) {
                        existRunningIds.add(existRunning.getId());
                        // remove it
                        // no need to update any more
                        // next steps does not need it
                        iterator.remove();
                    }
                }
            }

            // contains on a list makes this linear per id, so the cost grows with stored running
            // rows times matched rows.
            List<Long> toDeleteIds = dbRunningIds.stream().filter(id -> !existRunningIds.contains(id)).collect(Collectors.toList());
            if (!toDeleteIds.isEmpty()) {
                // remove not exist
                rowDeleted = tenantAgendaService.removeTenantAgendasByIdList(tenantId, toDeleteIds);
            }
            // insert new running agendas
            if (insertInfoList != null && !insertInfoList.isEmpty()) {
                // No log builder is passed, so insert progress for running agendas appears only in
                // the summary below, not as per-batch text.
                insertTenantAgendaList(tenantId, tid, insertInfoList, limit, null);
            }

            if (isDebugMode) {
                alerter.l7info(Options.prefixedBy(
                        tenantDataCollectDto,
                        tenantDataCollectDto.getName()
                        ), "services.mt.tenant.data.collect.handle.running.activity.finished",
                        CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                        countCollectTimes,
                        rowDeleted,
                        (insertInfoList == null ? 0 : insertInfoList.size()),
                        runningTenantAgendaList.isEmpty() ? "" : CollectionUtils.toPrettyString(runningTenantAgendaList),
                        existRunningIds == null ? "" : StringUtils.join(existRunningIds, ", "),
                        toDeleteIds == null ? "" : StringUtils.join(toDeleteIds, ", "),
                        RenderingUtils.prettySeconds(startTime, DateTime.now()));
            }
        } catch (Exception e) {
            throw new TenantAgendaManagementException(e);
        }
    }

    /**
     * Copies every non-identity field from the incoming record onto the entity through chained
     * setters, and is shared by the update and insert paths. Two values are derived: the schedule
     * month comes from DtoHelperService using schedule type and retention type, and the next run
     * is cleared when that helper reports a pinned month. Last updated falls back to the current
     * time when the record has none.
     */
    private void setTenantAgendaInfo(TenantAgenda tenantAgenda, TenantAgendaCollectInfo info) {
        tenantAgenda
                .setName(info.getName())
                .setRunning(info.getRunning())
                .setAutoCreatedTime(info.getAutoCreatedTime())
                .setAutoTimezoneStr(info.getAutoTimezoneStr())
                .setSchUuid(info.getSchUuid())
                .setSchSilent(info.getSchSilent())
                .setSchCalculateFromNow(info.getSchCalculateFromNow())
                .setSchRunNow(info.getSchRunNow())
                .setSchRunOnce(info.getSchRunOnce())
                .setSchRepoMaintenanceType(info.getSchRepoMaintenanceType())
                .setSchName(info.getSchName())
                .setSchReferenceTime(info.getSchReferenceTime())
                .setSchEffectiveDate(info.getSchEffectiveDate())
                .setSchType(info.getSchType())
                .setSchStartTime(info.getSchStartTime())
                .setSchEndTime(info.getSchEndTime())
                .setSchEveryType(info.getSchEveryType())
                .setSchTimezone(info.getSchTimezone())
                .setSchEvery(info.getSchEvery())
                .setSchTriggerItem(info.getSchTriggerItem())
                .setSchTriggerItemSchedule(info.getSchTriggerItemSchedule())
                .setSchTriggerRunType(info.getSchTriggerRunType())
                .setSchTriggerEvents(info.getSchTriggerEvents())
                .setSchMonthlyEveryType(info.getSchMonthlyEveryType())
                .setSchDayOfWeek(info.getSchDayOfWeek())
                .setSchDayOfMonth(info.getSchDayOfMonth())
                // schedule month resolved against the retention type
                .setSchMonth(DtoHelperService.resolveScheduleMonth(info.getSchType(), info.getJobSchRetentionType(), info.getSchMonth()))
                .setJobId(info.getJobId())
                .setJobType(info.getJobType())
                .setJobSchId(info.getJobSchId())
                .setJobSchEnabled(info.getJobSchEnabled())
                .setJobSchRetentionType(info.getJobSchRetentionType())
                .setOn(info.getOn())
                .setJobSchNextTriggeredRun(info.getJobSchNextTriggeredRun())
                .setJobSchNextTriggeredRunType(info.getJobSchNextTriggeredRunType())
                // no next run when the month is pinned
                .setJobSchNextRun(DtoHelperService.hasPinnedMonth(info.getSchType(), info.getJobSchRetentionType(), info.getSchMonth()) ? null : info.getJobSchNextRun())
                .setJobSchPreviousNextRun(info.getJobSchPreviousNextRun())
                .setJobSchPosition(info.getJobSchPosition())
                .setJobSchCustomKeepSavepointCount(info.getJobSchCustomKeepSavepointCount())
                .setJobSchCustomKeepSavepointType(info.getJobSchCustomKeepSavepointType())
                .setJobSchKeepImmutableSavepointCount(info.getJobSchKeepImmutableSavepointCount())
                .setJobSchEstimatedMillis(info.getJobSchEstimatedMillis())
                .setJobSchJobEnabledForProcessing(info.getJobSchJobEnabledForProcessing())
                .setIdItemExecution(info.getIdItemExecution())
                .setFinishedExecutionType(info.getFinishedExecutionType())
                .setFinishedExecutionTargetVid(info.getFinishedExecutionTargetVid())
                .setFinishedExecutionTargetSubVid(info.getFinishedExecutionTargetSubVid())
                .setFinishedExecutionTitle(info.getFinishedExecutionTitle())
                .setFinishedExecutionState(info.getFinishedExecutionState())
                .setFinishedExecutionStarted(info.getFinishedExecutionStarted())
                .setFinishedExecutionEnd(info.getFinishedExecutionEnd())
                .setLastUpdated(info.getLastUpdated() == null ? DatetimeUtils.getCurrentDatetime() : info.getLastUpdated());
    }
}
