/*
 * Writes collected tenant events by overwriting pre-created empty TenantEvents rows instead of
 * inserting new ones. insert asks TenantEventService for as many empty row ids as there are DTOs.
 * Then, inside one resolver write on the raw JDBC connection, it skips invalid and duplicate
 * events and binds each remaining DTO to an UPDATE keyed by the next free id. Each batch is
 * committed separately. The empty rows must already exist, which
 * TenantEventService.prepareEmptyData provides.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BatchInsertTenantEventService {

    /**
     * Reassigned from CommonConstants on every insert call. As an instance field of a Spring
     * service, which is a singleton by default, its value is common to all callers.
     */
    private int BATCH_SIZE = 1000;

    /**
     * Overwrites every column of one pre-created row identified by Id; insert binds parameter
     * positions 1 to 16 in this order.
     */
    private static final String UPDATE = "UPDATE TenantEvents SET EventId = ?, "
            + "EventName = ?, Title = ?, Description = ?, "
            + "Type = ?, Severity = ?, Source = ?, Dismissed = ?, "
            + "Dismissible = ?, InitiatedById = ?, Added = ?, Updated = ?, "
            + "TenantId = ?, LParam = ?, RParam = ? WHERE Id = ?";

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private TenantEventService tenantEventService;

    /**
     * Fills empty rows with tenantEvents for the tenant in tenantDataCollectDto, and does nothing
     * for null or empty input. Events beyond the number of available empty ids are dropped without
     * notice.
     */
    public void insert(
            TenantDataCollectInfo tenantDataCollectDto,
            List<TenantEventDto> tenantEvents,
            boolean isDebugMode) throws Exception {

        if (CollectionUtils.isNullOrEmpty(tenantEvents)) {
            return;
        }

        BATCH_SIZE = CommonConstants.TENANT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE;

        // One id is requested per DTO, so invalid or skipped DTOs leave some ids unclaimed.
        List<Long> emptyTenantEventIds = tenantEventService.getEmptyTenantEventIdList(tenantEvents.size());

        // Only debug mode returns early with a warning. Otherwise the write still runs, and the
        // loop stops at the first event that needs an id.
        if (emptyTenantEventIds.isEmpty() && isDebugMode) {
            alerter.warn(" No available empty tenant events.");
            return;
        }

        gr.write(() -> {
            Session session = sessionFactory.getCurrentSession();
            session.doWork((connection) -> {
                try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE)) {
                    // With auto-commit off, each executeBatch plus commit forms one unit, so a
                    // failure rolls back only the batch in progress and earlier batches stay
                    // committed.
                    connection.setAutoCommit(false);

                    DateTime start = DateTime.now();
                    int batchItemCount = 0;
                    int idCursor = 0;
                    List<Long> invalidEventIds = new ArrayList<>();
                    Set<Long> seenEventIds = new HashSet<>();

                    // i is 1-based and counts every DTO, including skipped ones, and the flush
                    // check below uses it.
                    for (int i = 1; i <= tenantEvents.size(); i++) {
                        TenantEventDto dto = tenantEvents.get(i - 1);

                        // Invalid DTOs are only collected for the debug log.
                        if (dto.invalid()) {
                            invalidEventIds.add(dto.getEventId());
                            continue;
                        }

                        // Events already stored for this tenant, or already seen in this call, are
                        // skipped and use no empty id.
                        if (!seenEventIds.add(dto.getEventId())
                                || count(session, tenantDataCollectDto.getId(), dto.getEventId()) > 0) {
                            continue;
                        }

                        // idCursor advances only when an event is accepted, so each empty id is
                        // used at most once.
                        Long tenantEventId = idCursor < emptyTenantEventIds.size() ? emptyTenantEventIds.get(idCursor++) : null;

                        if (tenantEventId == null) {
                            // Running out of ids ends the loop, and whatever is already batched is
                            // still executed after it.
                            break;
                        }

                        preparedStatement.setLong(1, dto.getEventId());
                        preparedStatement.setString(2, dto.getEventName());
                        preparedStatement.setString(3, dto.getTitle());
                        preparedStatement.setString(4, dto.getDescription());
                        // Type, severity and source are stored as enum ordinals, so reordering
                        // those enum constants changes the meaning of stored values.
                        preparedStatement.setInt(5, DtoHelperService.convertTo(PlatformEventConstants.TYPE.class, dto.getEventType()).ordinal());
                        preparedStatement.setInt(6, DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, dto.getSeverity()).ordinal());
                        preparedStatement.setInt(7, dto.getSource().ordinal());
                        preparedStatement.setBoolean(8, dto.isDismissed());
                        preparedStatement.setBoolean(9, dto.isDismissible());

                        if (dto.getInitiatedById() != null) {
                            preparedStatement.setLong(10, dto.getInitiatedById());
                        } else {
                            preparedStatement.setNull(10, Types.BIGINT);
                        }

                        // Timestamps are stored as epoch milliseconds, so getAdded and getUpdated
                        // must be non-null.
                        preparedStatement.setLong(11, dto.getAdded().getMillis());
                        preparedStatement.setLong(12, dto.getUpdated().getMillis());
                        // TenantId comes from the collect info, not from the DTO, which ties every
                        // row to the tenant being collected.
                        preparedStatement.setLong(13, tenantDataCollectDto.getId());

                        if (dto.getLParam() != null) {
                            preparedStatement.setLong(14, dto.getLParam());
                        } else {
                            preparedStatement.setNull(14, Types.BIGINT);
                        }

                        if (dto.getRParam() != null) {
                            preparedStatement.setLong(15, dto.getRParam());
                        } else {
                            preparedStatement.setNull(15, Types.BIGINT);
                        }

                        preparedStatement.setLong(16, tenantEventId);

                        preparedStatement.addBatch();
                        batchItemCount++;

                        // A flush happens only when the DTO at position i, a multiple of
                        // BATCH_SIZE, is itself added. For example, with 1000 it fires at the
                        // 1000th DTO only if that DTO was not skipped.
                        if (i % BATCH_SIZE == 0) {
                            // Execute the batch every BATCH_SIZE records
                            try {
                                int[] rowsAffected = preparedStatement.executeBatch();
                                preparedStatement.clearBatch();
                                connection.commit();
                                if (isDebugMode) {
                                    if (invalidEventIds.isEmpty()) {
                                        alerter.info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()), MessageFormat.format("Batch insert: {0} items inserted. Spent time: {1}", rowsAffected.length, RenderingUtils.prettySeconds(start, DateTime.now())));
                                    } else {
                                        alerter.info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()), MessageFormat.format("Batch insert: {0} items inserted. invalid:[count: {1}, event ids: {2}]. Spent time: {3}", rowsAffected.length, invalidEventIds.size(), invalidEventIds.toString(), RenderingUtils.prettySeconds(start, DateTime.now())));
                                    }
                                }

                                // Reset so that the next log line times only the next batch.
                                start = DateTime.now();
                                batchItemCount = 0;
                            } catch (SQLException bue) {

                                // Undoes only the failed batch; earlier commits remain.
                                connection.rollback();
                                throw new SQLException("Batch insert failed, transaction rolled back", bue);
                            }
                        }
                    }

                    // Execute remaining records in the batch
                    if (batchItemCount > 0) {
                        try {
                            int[] rowsAffected = preparedStatement.executeBatch();
                            preparedStatement.executeBatch();
                            preparedStatement.clearBatch();
                            connection.commit();

                            if (isDebugMode) {
                                if (invalidEventIds.isEmpty()) {
                                    alerter.info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()), MessageFormat.format("Final batch insert: {0} items inserted. Spent time: {1}", rowsAffected.length, RenderingUtils.prettySeconds(start, DateTime.now())));
                                } else {
                                    alerter.info(Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()), MessageFormat.format("Final batch insert: {0} items inserted. invalid:[count: {1}, event ids: {2}]. Spent time: {3}", rowsAffected.length, invalidEventIds.size(), invalidEventIds.toString(), RenderingUtils.prettySeconds(start, DateTime.now())));
                                }
                            }

                        } catch (SQLException bue) {
                            connection.rollback();
                            throw new SQLException("Final batch insert failed, transaction rolled back", bue);
                        }
                    }
                } catch (SQLException e) {
                    // Rolls back anything still uncommitted, including a failure while binding
                    // parameters, and rethrows to the caller of doWork.
                    if (!connection.isClosed()) {
                        connection.rollback();
                    }
                    throw e;
                }
            });
        });
    }

    /**
     * Counts stored rows for the tenant and event with a native query. The value is parsed through
     * String because the numeric type returned depends on the driver, and an empty or null result
     * counts as 0.
     */
    private long count(Session session, long tenantId, long eventId) {
        String sQuery = "SELECT COUNT(id) FROM TenantEvents WHERE tenantId = :tenantId AND eventId = :eventId";
        NativeQuery nativeQuery = session.createSQLQuery(sQuery)
                .setParameter("tenantId", (Object) tenantId)
                .setParameter("eventId", (Object) eventId);

        List result = nativeQuery.list();
        if (result.size() > 0 && result.get(0) != null) {
            return Long.parseLong(String.valueOf(result.get(0)));
        }
        return 0;
    }
}
