package com.company.product.services.event.mining.integration;

import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

/**
 * The queries of saved events for the event views, summaries and digests; each database has its own.
 */
public interface EventDataMiningIntegration {

    List<Object[]> getCountByType();

    List<Object[]> getCountBySource();

    List<Object[]> getCountAlarmBySource();

    List<Object[]> getCountBySource(List<Integer> sources);

    List<Object[]> getCountBySource(int source);

    List<Object[]> getCountByAlarmSeverity(Long rParam);

    List<Object[]> getCountByAlarmSeverity();

    List<Object[]> getCountAlarmSeverityBySource(List<Integer> sources);

    List<Object[]> getCountAlarmSeverityByAllSource();

    List<Object[]> getDistinctEventNames(@N Integer dayCount, boolean undismissedOnly);

    AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs);

    AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String searchPhrase, int start, int pageSize);

    AlarmsJobSnapshotDto getAlarmSnapshot(Long rParam, int start, int pageSize, Long... lParam);

    GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) throws SQLException;

    List<Event> getJobAlarms(Job job, DateTime start, DateTime finish, boolean skipDismissed);

    List<Event> getTapeAlarms(TapeCartridge cartridge, boolean skipDismissed);

    List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish);

    Event getLatestAlarmForRelated(@N Long jobId, String relatedEntityVid);

    List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE type);

    ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds);

    List<TenantEventDto> getTenantEventsByCriteria(DateTime latestDateTime, DateTime oldestDateTime, Integer limit);

    Map<Long, Boolean> getEventIdToDismissedMap();

    AlarmsJobSnapshotDto getMonitoringAlarms(String vid, @N String searchPhrase, int start, int pageSize);

    void dismissEventsWithCriteria(Filter filter);
}
