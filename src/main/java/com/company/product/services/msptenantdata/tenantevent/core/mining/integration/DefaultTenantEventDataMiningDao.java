package com.company.product.services.msptenantdata.tenantevent.core.mining.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEvents;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tenant event queries through the entity model, so that they run on every database type.
 * Rows without a tenant are the empty rows that inserts fill; they never count as events.
 */
@Service
public class DefaultTenantEventDataMiningDao implements TenantEventDataMiningIntegration {

    private static final String INSERT_EMPTY = "INSERT INTO TenantEvents (Dismissed, Dismissible) VALUES (?, ?)";
    private static final int INSERT_BATCH_SIZE = 1000;

    @Autowired
    private GenericResolver gr;

    /**
     * The events of reachable tenants (enabled local ones, connected remote ones) that match
     * filter, and the master tenant's events that match filterEvent, newest first. The paging of
     * the filter (of filterEvent when filter is null) applies to the merged list.
     */
    @Override
    @Transactional(readOnly = true)
    public ListResult getTenantEventsByCriteria(Filter filter, Filter filterEvent, Collection<String> connectedTenantUuidList,
            Set<Long> actualEnabledTenantIds) {
        Filter paging = filter != null ? filter : filterEvent;
        Integer start = paging == null ? null : paging.getStart();
        Integer count = paging == null ? null : paging.getCount();

        List<TenantEventDto> merged = new ArrayList<>();
        if (filter != null) {
            filter.withRange(null, null).add(FilterCriterion.create(TenantEvents.TENANT_FIELD, FilterCriterion.TYPE.NOT_NULL));
            Set<String> connected = connectedTenantUuidList == null ? Collections.emptySet() : new HashSet<>(connectedTenantUuidList);
            Set<Long> enabled = actualEnabledTenantIds == null ? Collections.emptySet() : actualEnabledTenantIds;
            List<TenantEvents> events = gr.getList(TenantEvents.class, filter).getList();
            for (TenantEvents event : events) {
                Tenant tenant = event.getTenant();
                if (tenant != null && (enabled.contains(tenant.getId()) || connected.contains(tenant.getUuid()))) {
                    merged.add(toDto(event));
                }
            }
        }
        if (filterEvent != null) {
            filterEvent.withRange(null, null);
            List<Event> events = gr.getList(Event.class, filterEvent).getList();
            for (Event event : events) {
                merged.add(toDto(event));
            }
        }
        merged.sort(Comparator.comparing(TenantEventDto::getAdded, Comparator.nullsLast(Comparator.reverseOrder())));

        int from = start == null ? 0 : Math.min(Math.max(start, 0), merged.size());
        int to = count == null ? merged.size() : Math.min(from + Math.max(count, 0), merged.size());
        return new ListResult<>(merged.size(), new ArrayList<>(merged.subList(from, to)));
    }

    @Override
    @Transactional(readOnly = true)
    public DateTime getLatestDateTime(Long tenantId) {
        TenantEvents latest = gr.getSingleByAttribute(TenantEvents.class,
                Restriction.desc("added").max(1).setAlias(TenantEvents.TENANT_FIELD), "tenant.id", tenantId);
        return latest == null ? null : latest.getAdded();
    }

    @Override
    @Transactional(readOnly = true)
    public Pair<DateTime, DateTime> getLatestAndOldestDateTime(Long tenantId, int limit) {
        List<TenantEvents> newest = gr.getMultipleByAttribute(TenantEvents.class,
                Restriction.desc("added").max(Math.max(limit, 1)).setAlias(TenantEvents.TENANT_FIELD), "tenant.id", tenantId);
        if (newest.isEmpty()) {
            return null;
        }
        return new ImmutablePair<>(newest.get(0).getAdded(), newest.get(newest.size() - 1).getAdded());
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public int removeNotExistTenantEventInTenant(Long tenantId, List<Long> eventIdInTenantList) {
        Set<Long> existing = new HashSet<>(eventIdInTenantList);
        List<TenantEvents> gone = gr.getMultipleByAttribute(TenantEvents.class, Restriction.withAlias(TenantEvents.TENANT_FIELD),
                "tenant.id", tenantId).stream()
                .filter(e -> !existing.contains(e.getEventId()))
                .collect(Collectors.toList());
        gr.remove(gone);
        return gone.size();
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public int removeListOldestTenantEventByTenant(Long tenantId, int count) {
        if (count <= 0) {
            return 0;
        }
        List<TenantEvents> oldest = gr.getMultipleByAttribute(TenantEvents.class,
                Restriction.asc("added").max(count).setAlias(TenantEvents.TENANT_FIELD), "tenant.id", tenantId);
        gr.remove(oldest);
        return oldest.size();
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public int removeAllTenantEventByTenant(Long tenantId, int batchSize) {
        List<TenantEvents> batch = gr.getMultipleByAttribute(TenantEvents.class,
                Restriction.withAlias(TenantEvents.TENANT_FIELD).max(Math.max(batchSize, 1)), "tenant.id", tenantId);
        gr.remove(batch);
        return batch.size();
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void dismissTenantEventsWithCriteria(Filter filter) {
        filter.withRange(null, null).add(FilterCriterion.create(TenantEvents.TENANT_FIELD, FilterCriterion.TYPE.NOT_NULL));
        List<TenantEvents> events = gr.getList(TenantEvents.class, filter).getList();
        List<TenantEvents> changed = new ArrayList<>();
        for (TenantEvents event : events) {
            if (!Boolean.TRUE.equals(event.getDismissed()) && !Boolean.FALSE.equals(event.getDismissible())) {
                changed.add(event.setDismissed(true));
            }
        }
        gr.save(changed);
    }

    /**
     * Inserts the empty rows in batches on the caller's connection; the caller commits.
     */
    @Override
    public void prepareEmptyData(Connection connection, int count) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(INSERT_EMPTY)) {
            for (int i = 1; i <= count; i++) {
                statement.setBoolean(1, false);
                statement.setBoolean(2, true);
                statement.addBatch();
                if (i % INSERT_BATCH_SIZE == 0) {
                    statement.executeBatch();
                    statement.clearBatch();
                }
            }
            statement.executeBatch();
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getEmptyTenantEventIdList(int batchSize) {
        if (batchSize <= 0) {
            return new ArrayList<>();
        }
        return gr.getMultipleByAttribute(TenantEvents.class, Restriction.asc("id").max(batchSize), TenantEvents.TENANT_FIELD, null)
                .stream().map(TenantEvents::getId).collect(Collectors.toList());
    }

    private static TenantEventDto toDto(TenantEvents event) {
        return new TenantEventDto()
                .setEventId(event.getEventId())
                .setEventName(event.getEventName())
                .setTitle(event.getTitle())
                .setDescription(event.getDescription())
                .setEventType(event.getType() == null ? null : DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, event.getType()))
                .setSeverity(event.getSeverity() == null ? null : DtoHelperService.convertTo(ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                .setSource(event.getSource())
                .setDismissed(Boolean.TRUE.equals(event.getDismissed()))
                .setDismissible(!Boolean.FALSE.equals(event.getDismissible()))
                .setInitiatedById(event.getInitiatedById())
                .setAdded(event.getAdded())
                .setUpdated(event.getUpdated())
                .setLParam(event.getLParam())
                .setRParam(event.getRParam());
    }

    private static TenantEventDto toDto(Event event) {
        return new TenantEventDto()
                .setEventId(event.getId())
                .setEventName(event.getName())
                .setTitle(event.getTitle())
                .setDescription(event.getDescription())
                .setEventType(event.getType() == null ? null : DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, event.getType()))
                .setSeverity(event.getSeverity() == null ? null : DtoHelperService.convertTo(ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                .setSource(event.getSource() == null ? null : DtoHelperService.convertTo(ApiConstants.EVENT_SOURCE.class, event.getSource()))
                .setDismissed(Boolean.TRUE.equals(event.getDismissed()))
                .setDismissible(!Boolean.FALSE.equals(event.getDismissible()))
                .setInitiatedById(event.getTriggeredByUserId())
                .setAdded(event.getAdded())
                .setUpdated(event.getUpdated())
                .setLParam(event.getlParam())
                .setRParam(event.getrParam());
    }
}
