/*
 * Reads, counts and pages event records through Hibernate on the current session of the injected
 * SessionFactory, so each call needs a session already bound to the thread. The methods marked
 * @Transactional run inside a Spring transaction. Simple methods return grouped counts of
 * undismissed events. The snapshot methods page alarms per job or per inventory item and add
 * warning, error and dismissible totals. getDigestEmailInfo loads pending digest alarms and passes
 * them to createDigestEmailInfo, which groups them by item, job or system. Filter-driven listing
 * and bulk dismissal share extractRequest and extractSingleRequest, which turn a criterion tree
 * into HQL where-fragments plus one shared named-parameter map.
 */
package com.company.product.services.event.mining.integration;

import com.company.product.PlatformConstants;
import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.AlarmJobSummaryDto;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.dto.DigestEmailInfo;
import com.company.product.services.event.mining.dto.DigestEmailNotificationGroup;
import com.company.product.services.event.mining.dto.DigestEmailNotificationItem;
import com.company.product.services.event.mining.dto.DigestEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.math.BigInteger;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract, so only subclasses are instantiated. The protected templates, getTotalCount,
 * extractRequest, extractSingleRequest and getSortBy are the members a subclass can reuse or
 * override.
 */
public abstract class DefaultEventDataMiningDao implements EventDataMiningIntegration {

  /**
   * Every query here uses getCurrentSession on this factory rather than opening its own session,
   * so the caller's transaction scope decides when the work is flushed and committed.
   */
  @Autowired
  protected SessionFactory sessionFactory;

  /**
   * Passed to InventoryUtils.get in createDigestEmailInfo when it looks up the item or job that
   * names a digest group.
   */
  @Autowired
  private GenericResolver     gr;

  /**
   * Used only in extractSingleRequest, to log a warning when a criterion names a field that
   * EventFilter does not know.
   */
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  /**
   * The column order here is the index order that convertResultToTenantEventDto reads, from 0 for
   * id to 13 for rParam, so a column added or moved here must be changed there too. The trailing
   * space lets a WHERE clause be appended directly.
   */
  private static final String SELECT_EVENT_STATEMENT = "SELECT id, name, type, severity, source, dismissible, added, updated, triggeredByUserId, title, description, dismissed, lParam, rParam FROM Events ";
  /**
   * Each column is aliased to an Event property name because runQuery uses
   * Transformers.aliasToBean(Event.class), which sets bean properties by alias. A column added
   * without a matching alias and property breaks that mapping.
   */
  protected static final String HQL_QUERY_TEMPLATE = "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, e.progress as progress, e.updated as updated, e.title as title, " +
      "e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e";
  /**
   * Same projection plus a left join to User as alias u. getEventsByCriteria uses it only when the
   * first sort is INITIATEDBY, because the order expression from getInitiatedByOrder refers to u.
   * The left join keeps events whose triggering user has no User row.
   */
  protected static final String HQL_QUERY_TEMPLATE_WITH_USER = "SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, e.progress as progress, e.updated as updated, e.title as title, " +
      "e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e left join User u on e.triggeredByUserId = u.id";
  /**
   * Has no User join, so the where-fragments shared with the listing query must refer only to
   * alias e, or to User through their own subqueries.
   */
  protected static final String HQL_QUERY_COUNT_TEMPLATE = "SELECT count(e.id) FROM Event as e ";
  /**
   * Base of the bulk update in dismissEventsWithCriteria, which always appends a WHERE that starts
   * with the dismissible condition.
   */
  protected static final String HQL_QUERY_UPDATE_TEMPLATE = "UPDATE Event e SET e.dismissed = 'true'";
  protected static final String SQL_QUERY_UPDATE_TEMPLATE = "UPDATE Events e SET e.dismissed = 'true'";
  /**
   * runQuery and getTotalCount bind parameters under this name and LIST_USER_ID_DEL with
   * setParameterList, because addUserFilter stores id collections under them. addUserFilter stores
   * includeUserIds under this name and excludeUserIds under LIST_USER_ID_DEL.
   */
  protected static final String LIST_USER_ID_EXP_DEL = "ids";
  protected static final String LIST_USER_ID_DEL = "idStateDels";

  /**
   * Each row is [type, count] for undismissed events. A type with no undismissed events gets no
   * row rather than a zero.
   */
  @Override
  public List<Object[]> getCountByType() {
    return
      sessionFactory .getCurrentSession()
                     .createQuery("SELECT type, count(*) FROM Event WHERE dismissed = 'false' GROUP BY type")
                     .list();
  }

  /**
   * Rows are [source, count] over undismissed events of any type.
   */
  @Override
  public List<Object[]> getCountBySource() {
    return
      sessionFactory .getCurrentSession()
                     .createQuery("SELECT source, count(*) FROM Event WHERE dismissed = 'false' GROUP BY source")
                     .list();
  }

  /**
   * Rows are [source, severity, count]. Unlike the other counters, this one does not restrict by
   * event type.
   */
  @Override
  public List<Object[]> getCountAlarmBySource() {
    return
        sessionFactory .getCurrentSession()
            .createQuery("SELECT source, severity, count(*) FROM Event WHERE dismissed = false GROUP BY source, severity")
            .list();
  }

  /**
   * Same shape as the unfiltered version, but only for the given sources, which are bound as a
   * list parameter.
   */
  @Override
  public List<Object[]> getCountBySource(List<Integer> sources) {
    return
      sessionFactory .getCurrentSession()
                     .createQuery("SELECT source, count(*) FROM Event WHERE dismissed = 'false' AND source in (:sources) GROUP BY source")
                     .setParameterList("sources", sources)
                     .list();
  }

  /**
   * The source is fixed by the where clause, so at most one [source, count] row comes back.
   */
  @Override
  public List<Object[]> getCountBySource(int source) {
    return
      sessionFactory .getCurrentSession()
                     .createQuery("SELECT source, count(*) FROM Event WHERE dismissed = 'false' AND source = :source GROUP BY source")
                     .setParameter("source", source)
                     .list();
  }

  /**
   * Counts undismissed alarms of one inventory type (rParam), one row per [lParam, severity] pair,
   * so a single item can yield one row per severity.
   */
  @Override
  public List<Object[]> getCountByAlarmSeverity(Long rParam) {
    return
        sessionFactory  .getCurrentSession()
            .createQuery("SELECT lParam, severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type AND rParam = :rParam GROUP BY lParam, severity")
            .setParameter("type", PlatformEventConstants.TYPE.ALARM)
            .setParameter("rParam", rParam)
            .list();
  }

  /**
   * Rows are [severity, count] over every undismissed alarm.
   */
  @Override
  public List<Object[]> getCountByAlarmSeverity() {
    return
        sessionFactory.getCurrentSession()
            .createQuery("SELECT severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type GROUP BY severity")
            .setParameter("type", PlatformEventConstants.TYPE.ALARM)
            .list();
  }

  /**
   * Rows are [source, severity, count] for alarms from the given sources only.
   */
  @Override
  public List<Object[]> getCountAlarmSeverityBySource(List<Integer> sources) {
    return
        sessionFactory  .getCurrentSession()
            .createQuery("SELECT source, severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type AND source in (:sources) GROUP BY source, severity")
            .setParameter("type", PlatformEventConstants.TYPE.ALARM)
            .setParameterList("sources", sources)
            .list();
  }

  /**
   * Same as getCountAlarmSeverityBySource, with no source restriction.
   */
  @Override
  public List<Object[]> getCountAlarmSeverityByAllSource() {
    return
        sessionFactory.getCurrentSession()
            .createQuery("SELECT source, severity, count(*) FROM Event WHERE dismissed = 'false' AND type = :type GROUP BY source, severity")
            .setParameter("type",PlatformEventConstants.TYPE.ALARM)
            .list();
  }

  /**
   * Rows are [name, count], sorted by name. A null dayCount means no time limit. Otherwise only
   * events whose added lies in the closed window from now minus dayCount days to now are counted.
   * For example, dayCount 7 counts events added in the last seven days.
   */
  @Override
  public List<Object[]> getDistinctEventNames(@N Integer dayCount, boolean undismissedOnly) {
    Session session = sessionFactory.getCurrentSession();
    Query query;
    // With no time window the where keyword is written only when undismissedOnly is set, so the
    // query text stays valid when neither condition applies.
    if (dayCount == null) {
      query = session.createQuery("select distinct(e.name), count(e.name) from Event e " + (undismissedOnly ? "where dismissed='false'" : "") + " group by e.name order by e.name");
    } else {
      DateTime now = DatetimeUtils.getCurrentDatetime();
      // The dismissed condition ends in AND because the date range always follows it in this
      // branch.
      query = session.createQuery("select distinct(e.name), count(e.name) from Event e where " + (undismissedOnly ? "dismissed='false' AND " : "") + "e.added >= :start AND e.added <= :finish group by e.name order by e.name");
      // Both bounds are bound with the project's custom Hibernate datetime type, so the Joda
      // DateTime values are converted to the form that the added column stores.
      query.setParameter("start", now.minusDays(dayCount), sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
      query.setParameter("finish", now, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS));
    }
    return query.list();
  }

  /**
   * Counts jobs, not alarms: the total, warning, error and dismissible numbers are all distinct
   * job counts. A null or empty collection means no job restriction, so every job with a visible,
   * undismissed alarm is counted.
   */
  @Override
  public AlarmsJobSnapshotDto getCountJobAlarmSnapshot(Collection<? extends Identifiable> jobs) {
    if (jobs == null)
      jobs = Collections.emptyList();
    // jobIds stays null for an empty collection, and the later steps add the IN clause and bind
    // the list only when it is non-null, so an empty collection never becomes an empty IN list.
    Long[] jobIds = null;
    if (jobs.size() > 0) {
      jobIds = new Long[jobs.size()];
      int c = 0;
      for (Identifiable j : jobs) {
        jobIds[c++] = j.getId();
      }
    }
    int totalWarnings = 0;
    int totalErrors = 0;
    int totalDismissibles = 0;
    // First pass: the number of distinct jobs that have at least one alarm that is not hidden and
    // not dismissed. This becomes totalJobs in the result.
    String sql = "select count(distinct jobid) from events e right join jobs j on j.id = jobid where jobid is not null AND e.hidden = 'false' AND e.dismissed = 'false' AND e.type = :type ";
    if (jobIds != null) {
      sql += "AND jobid in (:list) ";
    }
    Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
    // Native SQL stores the event type as an integer, so the enum's ordinal is bound rather than
    // the enum itself.
    query.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
    if (jobIds != null) {
      query.setParameterList("list", jobIds);
    }
    // The native count is read as BigInteger and converted to int. A null result counts as zero
    // jobs.
    BigInteger totalCount = (BigInteger) query.uniqueResult();
    int totalJobs = totalCount != null ? new Integer(totalCount.toString()) : 0;

    // Second pass: distinct job counts per (severity, dismissible) pair. A job with alarms in
    // several pairs is counted once in each, so one job can add to both the warning and the error
    // totals.
    sql = "select count(distinct jobid), severity, dismissible " +
        "from events e " +
        "where jobid is not null AND e.hidden = FALSE AND e.dismissed = FALSE AND e.type = :type ";

    if (jobIds != null) {
      sql+= "AND jobid in (:list) ";
    }

    // Grouping on both columns yields up to one row per severity and dismissible combination.
    sql+= "group by e.dismissible, e.severity";

    query = sessionFactory.getCurrentSession().createSQLQuery(sql);
    query.setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
    if (jobIds != null) {
      query.setParameterList("list", jobIds);
    }

    List<Object[]> list = query.list();
    // Each row is [jobCount, severity, dismissible]. For example, rows (4, 2, true) and (1, 3,
    // false) give 4 warnings, 1 error and 4 dismissibles.
    for (Object[] row : list) {
      int jobCount = Integer.valueOf(row[0].toString());
      int severity = Integer.valueOf(row[1].toString());
      boolean dismissable = Boolean.valueOf(row[2].toString());
      if (dismissable) {
        totalDismissibles += jobCount;
      }
      // Severity 2 adds to the warning total and 3 to the error total. Rows with any other
      // severity add only to the dismissible total.
      switch (severity) {
        case 2:
          totalWarnings += jobCount;
          break;
        case 3:
          totalErrors += jobCount;
          break;
      }
    }
    // Passes no per-job list, -1 as start and no timestamp; only the totals are filled.
    return AlarmsJobSnapshotDto.summarySnapshot(null, totalWarnings, totalErrors, -1, totalJobs, null, totalDismissibles);
  }

  /**
   * Returns one page of jobs that have visible, undismissed alarms, with the job whose latest
   * alarm is newest first, plus per-job and page-wide warning, error and dismissible alarm counts.
   * A non-null searchPhrase keeps only jobs whose name contains it, ignoring case.
   */
  @Override
  public AlarmsJobSnapshotDto getJobAlarmSnapshot(Collection<? extends Identifiable> jobs, @N String searchPhrase, int start, int pageSize) {
    if (jobs == null)
      jobs = Collections.emptyList();
    Long[] jobIds = null;
    if(jobs.size() > 0) {
      jobIds = new Long[jobs.size()];
      int c = 0;
      for(Identifiable j : jobs) {
        jobIds[c++] = j.getId();
      }
    }

    // The count of all matching jobs, taken before paging, becomes totalJobs and bounds the
    // offset.
    String sql = "select count(distinct jobid) from events e right join jobs j on j.id = jobid where jobid is not null AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";

    if(jobIds != null) {
      sql+= "AND jobid in (:list) ";
    }
    // The phrase is lowercased and wrapped in % wildcards when bound, and the name is lowercased
    // in SQL, so the match is a case-insensitive substring match.
    if (searchPhrase != null) {
      sql += "AND lower(j.name) like :name ";
    }
    Query query = sessionFactory.getCurrentSession().createSQLQuery(sql).setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());
    if(jobIds != null) {
      query.setParameterList("list", jobIds);
    }
    if (searchPhrase != null) {
      query.setParameter("name", "%" + searchPhrase.toLowerCase() + "%");
    }
    BigInteger totalCount = (BigInteger) query.uniqueResult();
    int totalJobs = totalCount != null ? new Integer(totalCount.toString()) : 0;

    //check if limit gets 'out of the range'
    if(start > totalJobs) {
      // Clamping keeps the offset within the result. For example, totalJobs 30 and start 50 gives
      // offset 30, an empty page, and start 30 in the returned snapshot.
      start = totalJobs;
    }

    // The page query returns one row per job: [jobId, latest alarm added time, job name, job
    // type], newest first, limited to pageSize rows from offset start.
    sql = "select distinct(e.jobid), max(e.added), j.name, j.type from jobs j left join events e on e.jobId = j.id where e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";
    if(jobIds != null) {
      sql+= " AND e.jobid in (:list)";
    }
    if (searchPhrase != null) {
      sql += "AND lower(j.name) like :name ";
    }
    sql += "group by j.id, e.jobid order by max(e.added) desc limit :limit offset :offset";
    query = sessionFactory.getCurrentSession().createSQLQuery(sql).
        setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
        setParameter("limit", pageSize).
        setParameter("offset", start);

    if(jobIds!=null) {
      query.setParameterList("list", jobIds);
    }
    if (searchPhrase != null) {
      query.setParameter("name", "%" + searchPhrase.toLowerCase() + "%");
    }

    List<Object[]> alarmSummaryList = query.list();
    // jobIds is reused for the ids on this page, so the counter query below covers only the jobs
    // being shown.
    jobIds = new Long[alarmSummaryList.size()];
    // A LinkedHashMap keeps the newest-first order of the page query, and that order carries into
    // the returned list.
    Map<Long, AlarmJobSummaryDto> alarmSummary = new LinkedHashMap<Long, AlarmJobSummaryDto>(alarmSummaryList.size());
    for(Object o: alarmSummaryList) {
      Object[] chunk = (Object[])o;
      // indexOf gives this row's position in the page list, so jobIds ends up in the same order as
      // the rows.
      jobIds[alarmSummaryList.indexOf(o)] = Long.valueOf(chunk[0].toString());
      // added is stored as epoch milliseconds in a numeric column, which the driver returns as
      // BigInteger.
      DateTime date = new DateTime(((BigInteger)chunk[1]).longValue());
      // The job type is looked up by ordinal from column 3. Warning, error and dismissible counts
      // start at zero and are filled by the counter loop.
      alarmSummary.put(jobIds[alarmSummaryList.indexOf(o)] ,new AlarmJobSummaryDto(date, ApiConstants.JOB_TYPE.values()[Integer.valueOf(chunk[3].toString())], chunk[2].toString(), jobIds[alarmSummaryList.indexOf(o)], 0L, 0L, 0));
    }

    List<Object[]> alarmCounterList;
    // With an empty page, the counter query runs without an IN clause. None of its rows has an
    // entry in the empty map, so all totals stay zero.
    if(jobIds.length == 0) {
      alarmCounterList = sessionFactory.getCurrentSession().
          createSQLQuery("select jobid, sum(case severity when :sev1 then 1 else 0 end) as warning, sum(case severity when :sev2 then 1 else 0 end) as error, sum(case dismissible when :dismissible then 1 else 0 end) as dismissible from events where dismissed = 'false' AND type = :type AND hidden = 'false' group by jobid").
          setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
          setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal()).
          setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal()).
          setParameter("dismissible", true).
          list();
    } else {
      // Per job, this sums warning-severity alarms, error-severity alarms and dismissible alarms
      // in one pass, restricted to the page's job ids.
      alarmCounterList = sessionFactory.getCurrentSession().
          createSQLQuery("select jobid, sum(case severity when :sev1 then 1 else 0 end) as warning, sum(case severity when :sev2 then 1 else 0 end) as error, sum(case dismissible when :dismissible then 1 else 0 end) as dismissible from events where jobid in (:list) AND dismissed = 'false' AND type = :type AND hidden = 'false' group by jobid").
          setParameterList("list", jobIds).
          setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
          setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal()).
          setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal()).
          setParameter("dismissible", true).
          list();
    }
    int totalErrors = 0;
    int totalWarnings = 0;
    int totalDismissables = 0;
    // Each counter row is [jobid, warnings, errors, dismissibles]. Rows whose jobid is null or not
    // on the page find no dto and are skipped.
    for(Object o: alarmCounterList) {
      Object[] counters = (Object[])o;
      AlarmJobSummaryDto dto = counters[0] == null ? null : alarmSummary.get(Long.valueOf(counters[0].toString()));
      if (dto != null) {
        // For example, row (17, 3, 1, 2) gives job 17 three warnings, one error and two
        // dismissible alarms, and adds the same amounts to the totals.
        dto.setWarnings(Integer.parseInt(counters[1].toString()));
        dto.setErrors(Integer.parseInt(counters[2].toString()));
        dto.setDismissables(Integer.parseInt(counters[3].toString()));
        totalWarnings += dto.getWarnings();
        totalErrors += dto.getErrors();
        totalDismissables += dto.getDismissables();
      }
    }

    // The page-wide totals cover only the jobs on this page, while totalJobs counts every matching
    // job.
    return AlarmsJobSnapshotDto.summarySnapshot(new ArrayList<AlarmJobSummaryDto>(alarmSummary.values()), totalWarnings, totalErrors, start, totalJobs, DatetimeUtils.getCurrentDatetime(), totalDismissables);
  }

  /**
   * Works like getJobAlarmSnapshot, keyed by lParam instead of job id, for alarms of one inventory
   * type rParam. A null or empty lParam array means every lParam of that type, with rows whose
   * lParam is null left out.
   */
  @Override
  public AlarmsJobSnapshotDto getAlarmSnapshot(Long rParam, int start, int pageSize, Long... lParam) {
    BigInteger totalCount;
    // The same flag chooses between the unrestricted and the IN-list variant of both the count
    // query and the page query.
    boolean emptyList = (lParam == null || lParam.length == 0);
    if (emptyList) {
      totalCount = (BigInteger)sessionFactory.getCurrentSession()
                                             .createSQLQuery("select count(distinct lParam) from events e where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam is not null ")
                                             .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
                                             .setParameter("rParam", rParam)
                                             .uniqueResult();
    } else {
      totalCount = (BigInteger)sessionFactory.getCurrentSession()
                                             .createSQLQuery("select count(distinct lParam) from events e where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam in (:list)")
                                             .setParameterList("list", lParam)
                                             .setParameter("rParam", rParam)
                                             .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
                                             .uniqueResult();
    }

    // A null count becomes zero, and the value also serves as the upper bound for start.
    int count = totalCount != null ? new Integer(totalCount.toString()) : 0;

    //check if limit gets 'out of the range'
    if(start > count) {
      // For example, 12 matching items and start 20 gives start 12, which returns an empty page.
      start = count;
    }
    List<Object[]> alarmSummaryList;
    if (emptyList) {
      alarmSummaryList = sessionFactory.getCurrentSession().
          createSQLQuery("select distinct(e.lParam), max(e.added) from events e where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam is not null group by e.lParam order by max(e.added) desc limit :limit offset :offset").
          setParameter("rParam", rParam).
          setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
          setParameter("limit", pageSize).
          setParameter("offset", start).
          list();
    } else {
      alarmSummaryList = sessionFactory.getCurrentSession()
                                       .createSQLQuery("select distinct(e.lParam), max(e.added) from events e where e.dismissed = 'false' AND e.type = :type AND e.rParam = :rParam AND e.lParam in (:lParam) group by e.lParam order by max(e.added) desc limit :limit offset :offset")
                                       .setParameterList("lParam", lParam)
                                       .setParameter("rParam", rParam)
                                       .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
                                       .setParameter("limit", pageSize)
                                       .setParameter("offset", start)
                                       .list();
    }
    // Holds the lParam values of the page, in page order, for the counter query below.
    Long[] itemIds = new Long[alarmSummaryList.size()];
    Map<Long, AlarmJobSummaryDto> alarmSummary = new LinkedHashMap<Long, AlarmJobSummaryDto>(alarmSummaryList.size());
    for(Object o: alarmSummaryList) {
      Object[] chunk = (Object[])o;
      itemIds[alarmSummaryList.indexOf(o)] = Long.valueOf(chunk[0].toString());
      DateTime date = new DateTime(((BigInteger)chunk[1]).longValue());
      // Uses the constructor without a job name or type, because these rows are items rather than
      // jobs.
      alarmSummary.put(itemIds[alarmSummaryList.indexOf(o)] ,new AlarmJobSummaryDto(date, itemIds[alarmSummaryList.indexOf(o)], 0L, 0L, 0));
    }
    List<Object[]> alarmCounterList;
    // With an empty page, the counters are computed for every lParam of the type, but none of them
    // matches the empty map, so the totals remain zero.
    if(itemIds.length == 0) {
      alarmCounterList = sessionFactory.getCurrentSession().
          createSQLQuery("select lParam, sum(case severity when :sev1 then 1 else 0 end) as sum1, sum(case severity when :sev2 then 1 else 0 end) as sum2 from events where dismissed = 'false' AND type = :type AND rParam = :rParam group by lParam").
          setParameter("rParam", rParam).
          setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
          setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal()).
          setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal()).
          list();
    } else {
      // Sums warning and error alarms per lParam, restricted to the items on the page.
      alarmCounterList = sessionFactory.getCurrentSession().
          createSQLQuery("select lParam, sum(case severity when :sev1 then 1 else 0 end) as sum1, sum(case severity when :sev2 then 1 else 0 end) as sum2 from events where dismissed = 'false' AND type = :type AND rParam = :rParam AND lParam in (:list) group by lParam").
          setParameterList("list", itemIds).
          setParameter("rParam", rParam).
          setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
          setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal()).
          setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal()).
          list();
    }
        int totalErrors = 0;
        int totalWarnings = 0;
        // Each row is [lParam, warnings, errors]. Rows for lParams that are not on the page are
        // ignored.
        for(Object o: alarmCounterList) {
          Object[] counters = (Object[])o;
          AlarmJobSummaryDto dto = alarmSummary.get(Long.valueOf(counters[0].toString()));
          if(dto != null) {
          dto.setWarnings(Integer.parseInt(counters[1].toString()));
          dto.setErrors(Integer.parseInt(counters[2].toString()));
          totalWarnings += dto.getWarnings();
          totalErrors += dto.getErrors();
          }
        }

        return AlarmsJobSnapshotDto.summarySnapshot(new ArrayList<AlarmJobSummaryDto>(alarmSummary.values()), totalWarnings, totalErrors, start, count, DatetimeUtils.getCurrentDatetime(), 0 /*no item dismissed*/);
  }

  /**
   * Collects the newest pending digest alarms, at most MAXIMUM_EVENTS_TO_GET, that are undismissed
   * and not hidden and match the request's severity, critical and skip-name settings. It reports
   * how many older matches did not fit and which event ids were composed or passed over.
   */
  @SuppressWarnings("unchecked")
  @Override
  public GetDigestEmailInfoResponse getDigestEmailInfo(GetDigestEmailInfoRequest request) throws SQLException {
    // Caps the rows loaded. A batch of exactly this size is also the signal to count the older
    // matches that were left out.
    final int MAXIMUM_EVENTS_TO_GET = 10000;
    // If the request asks for neither errors nor warnings, the list stays empty and the query
    // below adds no severity restriction at all, so every severity is selected.
    List<Integer> severities = new ArrayList<>();
    if (request.getIsSendErrors()) {
      severities.add(PlatformEventConstants.SEVERITY.ERROR.ordinal());
    }
    if (request.getIsSendWarnings()) {
      severities.add(PlatformEventConstants.SEVERITY.WARNING.ordinal());
    }
    
    // initialize query:
    Session session = sessionFactory.getCurrentSession();
    List<Object[]> eventResults;
    String criticalWhere = "";
    // A critical request keeps only rows with isCritical true. Otherwise rows with isCritical not
    // equal to true are kept. Under SQL comparison rules a NULL isCritical satisfies neither
    // condition.
    if (request.getCritical()) {
      criticalWhere = " and e.isCritical = :isCritical ";
    } else {
      criticalWhere = " and e.isCritical != :isCritical ";
    }
    
    // Filter skipEventNames
    boolean hasSkipFilter = request.getSkipEventNames() != null && !request.getSkipEventNames().isEmpty();
    Set<String> skipEventNames = hasSkipFilter ? new HashSet<>(request.getSkipEventNames()) : null;
    // Events with a null name are kept explicitly, because NOT IN yields unknown for a null name
    // in SQL and would drop them.
    String skipWhere = hasSkipFilter ? " and (e.name is null or e.name not in (:skipEventNames)) " : "";
    
    if (severities.isEmpty()){
      // Joins each event to its digest delivery state and keeps only PENDING ones. Rows come back
      // newest first, so a capped batch keeps the most recent alarms.
      Query query = session.createSQLQuery("select e.id, e.added, e.title, e.description, e.jobId, e.lParam, e.rParam, e.severity, e.name, e.customInfo from Events e join EventDigestStates d on d.EventId = e.id where dismissed = 'false' and type = :type and d.DeliveryState = :deliveryState and  e.hidden = 'false' " + criticalWhere + skipWhere + " order by added desc limit :limit")
          .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
          .setParameter("deliveryState", EventConstants.DIGEST_STATE.PENDING.ordinal())
          .setParameter("limit", MAXIMUM_EVENTS_TO_GET)
          .setParameter("isCritical", true);
      if (hasSkipFilter) {
        query.setParameterList("skipEventNames", skipEventNames);
      }
      eventResults = query.list();
    } else {
      Query query = session.createSQLQuery("select e.id, e.added, e.title, e.description, e.jobId, e.lParam, e.rParam, e.severity, e.name, e.customInfo from Events e join EventDigestStates d on d.EventId = e.id where dismissed = 'false' and type = :type and severity in (:severities) and d.DeliveryState = :deliveryState and  e.hidden = 'false' " + criticalWhere + skipWhere + " order by added desc limit :limit")
          .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
          .setParameterList("severities", severities)
          .setParameter("deliveryState", EventConstants.DIGEST_STATE.PENDING.ordinal())
          .setParameter("limit", MAXIMUM_EVENTS_TO_GET)
          .setParameter("isCritical", true);
      if (hasSkipFilter) {
        query.setParameterList("skipEventNames", skipEventNames);
      }
      eventResults = query.list();
    }

    if (eventResults.isEmpty()){
      // With nothing pending, an empty response is returned without composing a digest.
      return new GetDigestEmailInfoResponse();
    }

    // The highest id in the batch; the overflow count below counts only pending matches at or
    // below it.
    long maxEventId = 0L;
    
    // handle results:    
    List<DigestEvent> eventsToCreateDigestEmails = new ArrayList<>();
    List<Long> passedOverEventIds = new ArrayList<>();
    // Columns by index: 0 id, 1 added, 2 title, 3 description, 4 jobId, 5 lParam, 6 rParam, 7
    // severity, 8 name, 9 customInfo.
    for (Object[] eventObj : eventResults) {

      String eventName = eventObj[8] == null ? null : String.valueOf(eventObj[8]);
      
      long id = Long.parseLong(eventObj[0].toString());
      DigestEvent event = new DigestEvent();
      event.setId(id);
      // added is epoch milliseconds returned as BigInteger.
      event.setAdded(new DateTime(((BigInteger) eventObj[1]).longValue()));
      event.setTitle(eventObj[2].toString());
      event.setDescription(eventObj[3].toString());
      event.setJobId(eventObj[4] == null ? null : Long.valueOf(eventObj[4].toString()));
      event.setlParam(eventObj[5] == null ? null : Long.valueOf(eventObj[5].toString()));
      event.setrParam(eventObj[6] == null ? null : Long.valueOf(eventObj[6].toString()));
      // Only the ERROR ordinal maps to ERROR; every other stored severity is treated as WARNING,
      // which later counts it as a notification rather than an alarm.
      PlatformEventConstants.SEVERITY severity = Integer.parseInt(eventObj[7].toString()) == PlatformEventConstants.SEVERITY.ERROR.ordinal() ?
                                            PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.WARNING;
      event.setSeverity(severity);
      event.setName(eventName);
      
      // customInfo is optional. Depending on the driver, the column arrives as a JDBC Blob or as a
      // byte array, and any other type stops the whole call with FeatureNotSupportedException.
      if (null != eventObj[9]) {
        byte[] bytes;
        if (eventObj[9] instanceof Blob) {
          Blob blob = (Blob)eventObj[9];
          // JDBC blob positions start at 1
          bytes = blob.getBytes(1, (int)blob.length());
        } else if (eventObj[9] instanceof byte[]) {
          bytes = (byte[])eventObj[9];
        } else {
          throw new FeatureNotSupportedException("unsupported blob type: " + eventObj[9].getClass().getName());
        }

        event.setCustomInfo(bytes);
      }

      eventsToCreateDigestEmails.add(event);
      
      // Tracks the largest id, not the last row's id, since the rows are ordered by added rather
      // than by id.
      if (id > maxEventId) {
        maxEventId = id;
      }
    }
    
    if (eventsToCreateDigestEmails.isEmpty()){
      return new GetDigestEmailInfoResponse().setPassedOverEventIds(passedOverEventIds);
    }
    
    int olderMessagesOmitted = 0;
    // find matches >  MAXIMUM_EVENTS_TO_GET
    if (eventsToCreateDigestEmails.size() == MAXIMUM_EVENTS_TO_GET){

      Query countQuery;
      if (severities.isEmpty()) {
        // Filter PENDING state AND maxEventId
        countQuery = session.createSQLQuery("select count(*) from Events e join EventDigestStates d on d.EventId = e.id where e.id <= :maxEventId and d.DeliveryState = :deliveryState and dismissed = 'false' and type = :type and hidden = 'false' " + criticalWhere + skipWhere)
          .setParameter("maxEventId", maxEventId)
          .setParameter("deliveryState", EventConstants.DIGEST_STATE.PENDING.ordinal())
          .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
          .setParameter("isCritical", true);
        
      } else {
        // Filter PENDING state AND maxEventId
        countQuery = session.createSQLQuery("select count(*) from Events e join EventDigestStates d on d.EventId = e.id where e.id <= :maxEventId and d.DeliveryState = :deliveryState and dismissed = 'false' and type = :type and hidden = 'false' and severity in (:severities) " + criticalWhere + skipWhere)
          .setParameter("maxEventId", maxEventId)
          .setParameter("deliveryState", EventConstants.DIGEST_STATE.PENDING.ordinal())
          .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
          .setParameterList("severities", severities)
          .setParameter("isCritical", true);
      }
      if (hasSkipFilter) {
        countQuery.setParameterList("skipEventNames", skipEventNames);
      }
      
      // Cast through Number so the count works whether the driver returns BigInteger or Long.
      int count = ((Number)countQuery.uniqueResult()).intValue();
      if (count > MAXIMUM_EVENTS_TO_GET){
        olderMessagesOmitted = count - MAXIMUM_EVENTS_TO_GET;
      }
    }
    
    List<Long> composedEventIds = new ArrayList<>();
    // composedEventIds and passedOverEventIds are filled by createDigestEmailInfo as output lists;
    // the response carries both so the caller can act on each event id.
    DigestEmailInfo digestEmailInfo = createDigestEmailInfo(eventsToCreateDigestEmails, composedEventIds, passedOverEventIds)
                                      .setOlderMessagesOmitted(olderMessagesOmitted);

    return new GetDigestEmailInfoResponse()
        .setDigestEmailInfo(digestEmailInfo)
        .setComposedEventIds(composedEventIds)
        .setPassedOverEventIds(passedOverEventIds);
  }

  /**
   * Turns the events into one digest, grouped by inventory item, by job, or into a single system
   * group, and counts ERROR events as alarms and the rest as notifications. Item takes precedence
   * over job: an event with both lParam and rParam goes to an item group even if it also has a
   * jobId. Each composed event id is added to composedEventIds; an event whose rParam has no type
   * info is added to passedOverEventIds instead and is not counted.
   */
  private DigestEmailInfo createDigestEmailInfo(List<DigestEvent> eventsToCreateDigestEmails, List<Long> composedEventIds, List<Long> passedOverEventIds)
  {
    // Localized labels: the first two name groups whose item or job no longer resolves, and the
    // third names the system group.
    String DELETED_ITEM = Lang.get("services.event.digest.emails.group.deleted.item");
    String DELETED_JOB = Lang.get("services.event.digest.emails.group.deleted.job");
    String SYSTEM = Lang.get("services.event.digest.emails.group.system");
    
    Map<String, DigestEmailNotificationGroup> itemGroups = new HashMap<>();
    Map<Long, DigestEmailNotificationGroup> jobGroups = new HashMap<>();
    DigestEmailNotificationGroup systemGroup = null;
    Integer numberOfAlarms = 0;
    Integer numberOfNotifications = 0;
    
    // Points at the item list of the group chosen for the current event; every branch below
    // assigns it before the item is added.
    List<DigestEmailNotificationItem> digestEmailNotificationItems;
    
    for (DigestEvent event : eventsToCreateDigestEmails)
    {
      if (isItemEvent(event)) {
        // ITEM GROUPS   
        Long lParam = event.getlParam();
        Long rParam = event.getrParam();
        // An unknown inventory type cannot be grouped or rendered as an item, so the event is
        // recorded as passed over and skipped.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfo(rParam);
        if (typeInfo == null) {
          passedOverEventIds.add(event.getId());
          continue;
        }
        // The key combines type and id, so all events about the same item share one group.
        String key = InventoryTypeService.toVid(rParam, lParam);
        // NO GROUP
        if (!itemGroups.containsKey(key)) {
          // The item is looked up only when its group is first created. If it no longer resolves,
          // the group is named with the deleted-item label.
          Identifiable item = InventoryUtils.get(gr, rParam, lParam);
          String itemName = item == null ? DELETED_ITEM : item.getName();
          
          DigestEmailNotificationGroup group = new DigestEmailNotificationGroup()
              .setNotificationGroupName(itemName)
              .setDigestEmailNotificationItems(digestEmailNotificationItems = new ArrayList<>());
          itemGroups.put(key, group);
        } else { // has group
          digestEmailNotificationItems = itemGroups.get(key).getDigestEmailNotificationItems();
        }
      } else if (isJobEvent(event)) {
        // JOB GROUPS
        Long key = event.getJobId();
        // NO GROUP
        if (!jobGroups.containsKey(key)) {
          // Job names are resolved once per job group; a job that no longer resolves gets the
          // deleted-job label.
          Identifiable job = InventoryUtils.get(gr, ResourceConstants.TYPE.JOB, key);
          String jobName = job == null ? DELETED_JOB : job.getName();
          
          DigestEmailNotificationGroup group = new DigestEmailNotificationGroup()
              .setNotificationGroupName(jobName)
              .setDigestEmailNotificationItems(digestEmailNotificationItems = new ArrayList<>());
          jobGroups.put(key, group);
        } else { // has group
          digestEmailNotificationItems = jobGroups.get(key).getDigestEmailNotificationItems();
        }
      } else {
        // SYSTEM GROUP
        if (systemGroup == null) {
          // The system group is created lazily, so it stays null in the result when no event falls
          // into it.
          systemGroup = new DigestEmailNotificationGroup()
              .setNotificationGroupName(SYSTEM)
              .setDigestEmailNotificationItems(digestEmailNotificationItems = new ArrayList<>());
        } else {
          digestEmailNotificationItems = systemGroup.getDigestEmailNotificationItems();
        }
      }
      
      // Title and description are rendered with the event as context before being placed in the
      // digest item.
      DigestEmailNotificationItem digestEmailNotificationItem = new DigestEmailNotificationItem()
            .setNotificationDate(event.getAdded())
            .setTitle(EventRenderingUtils.renderEventText(event.getTitle(), event, true))
            .setDescription(EventRenderingUtils.renderEventText(event.getDescription(), event, true));

      digestEmailNotificationItems.add(digestEmailNotificationItem);
      composedEventIds.add(event.getId());
      
      // ERROR events count as alarms; everything else, including severities mapped to WARNING
      // above, counts as notifications.
      if (event.getSeverity() == PlatformEventConstants.SEVERITY.ERROR) {
        numberOfAlarms++;
      } else {
        numberOfNotifications++;
      }
    }
    
    // The job and item group lists come from HashMap values, so their order does not follow the
    // event order.
    return new DigestEmailInfo()
            .setNumberOfAlarms(numberOfAlarms)
            .setNumberOfNotifications(numberOfNotifications)
            .setSystemDigestEmailNotificationGroup(systemGroup)
            .setJobDigestEmailNotificationGroups(new ArrayList<>(jobGroups.values()))
            .setItemDigestEmailNotificationGroups(new ArrayList<>(itemGroups.values()));
  }

  private boolean isItemEvent(DigestEvent event) {
    // Both lParam and rParam are needed to identify an inventory item; either one alone does not
    // make an item event.
    return event.getlParam() != null && event.getrParam() != null;
  }

  private boolean isJobEvent(DigestEvent event) {
    // Checked only after isItemEvent fails, so a job event here has no complete item reference.
    return event.getJobId() != null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Event> getJobAlarms(Job job, DateTime start, DateTime finish, boolean skipDismissed) {
    // Warning and error alarms of the job whose added time lies between start and finish, both
    // ends included as in SQL BETWEEN, newest first. Read-only loading means Hibernate does not
    // dirty-check the returned entities.
    Criteria criteria = sessionFactory
                            .getCurrentSession()
                            .createCriteria(Event.class)
                            .add(Restrictions.eq("jobId", job.getId()))
                            .add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
                            .add(Restrictions.in("severity", CollectionUtils.arl(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR)))
                            .add(Restrictions.between("added", start, finish))
                            .addOrder(Order.desc("added"))
                            .setCacheable(false)
                            .setReadOnly(true);
    // Without skipDismissed, dismissed alarms are returned too.
    if (skipDismissed) {
      criteria.add(Restrictions.eq("dismissed", false));
    }
    return (List<Event>) criteria.list();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Event> getTapeAlarms(TapeCartridge cartridge, boolean skipDismissed) {
    // A tape cartridge's alarms are found by its id in lParam and the cartridge type uuid in
    // rParam, with no time range.
    Criteria criteria = sessionFactory
                            .getCurrentSession()
                            .createCriteria(Event.class)
                            .add(Restrictions.eq("lParam", cartridge.getId()))
                            .add(Restrictions.eq("rParam", ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid()))
                            .add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
                            .add(Restrictions.in("severity", CollectionUtils.arl(PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR)))
                            .addOrder(Order.desc("added"))
                            .setCacheable(false)
                            .setReadOnly(true);
    if (skipDismissed) {
      criteria.add(Restrictions.eq("dismissed", false));
    }
    return (List<Event>) criteria.list();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish) {
    // Only ERROR alarms. The second order on id keeps alarms with the same added time in a stable,
    // newest-id-first order.
    Criteria criteria = sessionFactory
                            .getCurrentSession()
                            .createCriteria(Event.class)
                            .add(Restrictions.eq("jobId", job.getId()))
                            .add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
                            .add(Restrictions.eq("severity", PlatformEventConstants.SEVERITY.ERROR))
                            .add(Restrictions.between("added", start, finish))
                            .addOrder(Order.desc("added"))
                            .addOrder(Order.desc("id"))
                            .setCacheable(false)
                            .setReadOnly(true);
    return (List<Event>) criteria.list();
  }

  @Override
  public Event getLatestAlarmForRelated(@N Long jobId, String relatedEntityVid) {
    // Looks for relatedEntityVid in any of the five related columns and keeps only the newest
    // ERROR alarm through setMaxResults(1). The method returns null when nothing matches.
    Criteria criteria = sessionFactory
        .getCurrentSession()
        .createCriteria(Event.class)
        .add(Restrictions.eq("type", PlatformEventConstants.TYPE.ALARM))
        .add(Restrictions.eq("severity", PlatformEventConstants.SEVERITY.ERROR))
        .add(Restrictions.disjunction(
          Restrictions.eq("relatedVid1", relatedEntityVid),
          Restrictions.eq("relatedVid2", relatedEntityVid),
          Restrictions.eq("relatedVid3", relatedEntityVid),
          Restrictions.eq("relatedVid4", relatedEntityVid),
          Restrictions.eq("relatedVid5", relatedEntityVid)
         ))
        .addOrder(Order.desc("added"))
        .setMaxResults(1)
        .setCacheable(false)
        .setReadOnly(true);

    // A null jobId leaves the job unrestricted, so alarms of any job, or of none, can match.
    if (jobId != null)
      criteria.add(Restrictions.eq("jobId", jobId));

    @SuppressWarnings("unchecked")
    List<Event> result = (List<Event>) criteria.list();
    return result.isEmpty() ? null : result.get(0);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Long> getAlarmLParamsByRParam(ResourceConstants.TYPE type) {
    // Returns one lParam per undismissed alarm on the given inventory type, so an item with
    // several alarms appears several times.
    return sessionFactory.getCurrentSession()
        .createQuery("SELECT lParam FROM Event WHERE dismissed = 'false' AND type = :type AND rParam = :rParam ")
        .setParameter("type", PlatformEventConstants.TYPE.ALARM)
        .setParameter("rParam", type.getTypeUuid())
        .list();
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
    // Only the first sort is looked at here; a first sort on INITIATEDBY switches to the template
    // that joins User.
    boolean isSortByInitiatedBy = org.apache.commons.collections4.CollectionUtils.isNotEmpty(filter.getSorts())
      && EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));
    StringBuilder queryBuilder = new StringBuilder(isSortByInitiatedBy ? HQL_QUERY_TEMPLATE_WITH_USER : HQL_QUERY_TEMPLATE);
    StringBuilder queryCountBuilder = new StringBuilder(HQL_QUERY_COUNT_TEMPLATE);
    List<String> whereClauses = new ArrayList<String>();
    Map<String, Object> params = new HashMap<String, Object>();

    // Top-level criteria are combined with AND below; OR and AND nodes become parenthesized groups
    // through extractRequest, and the other nodes become single clauses. All of them write into
    // the same params map.
    for (FilterCriterion criterion : filter.getCriteria()) {
      FilterCriterion.TYPE type = criterion.getType();
      if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
        extractRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds, type);
      } else {
        extractSingleRequest(criterion, whereClauses, params, includeUserIds, excludeUserIds);
      }
    }

    // The same where clauses go to both the listing and the count query, so the total matches the
    // rows being paged.
    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(whereClauses)) {
      queryBuilder.append(" WHERE ");
      queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
      queryCountBuilder.append(" WHERE ");
      queryCountBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
    }

    // A sort is applied only when both the sort list and the direction list have entries, and only
    // their first entries are used. An unknown sort field falls back to the default order.
    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(filter.getSorts()) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(filter.getSortsAsc())) {
      String originalSortField = filter.getSorts().get(0);
      Map<String, String> sortableMap = EventFilter.getSortableMap();
      boolean isRequestedSortValid = originalSortField != null && sortableMap.containsKey(originalSortField.toLowerCase());
      // The column passed to getSortBy is the value resolved by
      // FilterUtils.validateAndResolveSortColumn, not the raw request string.
      String safeSortColumn = FilterUtils.validateAndResolveSortColumn(sortableMap, originalSortField, "updated");
      if (!isRequestedSortValid) {
        queryBuilder.append(" ORDER BY e.updated desc, e.id desc ");
      } else {
        //sort by column; on "updated" the id breaks ties in the same direction
        String sortBy = getSortBy(safeSortColumn);
        boolean sortAsc = filter.getSortsAsc().get(0);
        queryBuilder.append(" ORDER BY ").append(sortBy).append(sortAsc ? " asc" : " desc");
        if (safeSortColumn.equals("updated")) {
          queryBuilder.append(", e.id ").append(sortAsc ? " asc" : " desc");
        }
      }
    } else {
      queryBuilder.append(" ORDER BY e.updated desc, e.id desc ");
    }

    int totalCount = getTotalCount(queryCountBuilder.toString(), params);
    // When the count is zero, the method returns an empty result without running the page query.
    if (totalCount == 0) {
      return new ListResult(0, Collections.emptyList());
    }

    // Paging uses the filter's start and count as first-result and max-results on the HQL query.
    List<Event> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());

    return new ListResult(totalCount, results);
  }

  @SuppressWarnings("unchecked")
  @Override
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public List<TenantEventDto> getTenantEventsByCriteria(DateTime latestDateTime, DateTime oldestDateTime, Integer limit) {
    // Chooses one of three native queries. With no latestDateTime, it takes the newest warning and
    // error events. With both bounds, it takes events newer than latest or older than oldest. With
    // only latest, it takes events newer than latest. An oldestDateTime without latestDateTime is
    // ignored.
    final String sQuery;

    if (latestDateTime == null) {
      sQuery = SELECT_EVENT_STATEMENT + "WHERE dismissed = 'false' AND severity in (:severities) ORDER BY added DESC LIMIT :limit";
    } else if (latestDateTime != null && oldestDateTime != null) {
      // The CASE ranks newer events before older ones, each part by added descending. For example,
      // with latest 1000 and oldest 500 ms, rows added at 1200 and 400 come back in that order,
      // and a row added at 700 is left out.
      sQuery = SELECT_EVENT_STATEMENT + "WHERE dismissed = 'false' AND severity in (:severities) and (added > :latest or added < :oldest) " +
          "ORDER BY CASE WHEN added > :latest THEN 1 ELSE 2 END, added DESC  LIMIT :limit";

    } else {
      sQuery = SELECT_EVENT_STATEMENT + "WHERE dismissed = 'false' AND severity in (:severities) and added > :latest ORDER BY added DESC LIMIT :limit";
    }

    NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
    nativeQuery.setParameterList("severities", Arrays.asList(PlatformEventConstants.SEVERITY.WARNING.ordinal(),PlatformEventConstants.SEVERITY.ERROR.ordinal()));
    if (latestDateTime != null) {
      // Bounds are bound as epoch milliseconds to match the numeric added column.
      nativeQuery.setParameter("latest", latestDateTime.getMillis());
    }
    if (latestDateTime != null && oldestDateTime != null) {
      nativeQuery.setParameter("oldest", oldestDateTime.getMillis());
    }
    // A null limit means at most 10000 rows.
    nativeQuery.setParameter("limit", limit == null ? 10000 : limit);

    final List<Object[]> dataList = nativeQuery.list();
    // emptyIfNull guards against a null list before each row is converted.
    return org.apache.commons.collections4.CollectionUtils.emptyIfNull(dataList).stream().map(this::convertResultToTenantEventDto).collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public Map<Long, Boolean> getEventIdToDismissedMap() {
    //Only alarms with WARNING or ERROR severity are included
    final String queryStr = "SELECT id, dismissed FROM Events WHERE type = :type AND severity in (:severity) ORDER BY name ASC";
    final List<Object[]> dataList = sessionFactory.getCurrentSession().createNativeQuery(queryStr)
        .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
        .setParameterList("severity", Arrays.asList(PlatformEventConstants.SEVERITY.WARNING.ordinal(),PlatformEventConstants.SEVERITY.ERROR.ordinal()))
        .list();

    return org.apache.commons.collections4.CollectionUtils.emptyIfNull(dataList).stream()
        .collect(Collectors.toMap(o -> new BigInteger(String.valueOf(o[0]) ).longValue(), o -> o[1] != null ? Boolean.valueOf(o[1].toString()) : null));
  }

  private TenantEventDto convertResultToTenantEventDto(Object[] result) {
    // Reads columns by position in SELECT_EVENT_STATEMENT order. Type, severity and source are
    // turned from stored ordinals into API enums by index, and a null dismissed value becomes
    // false.
    return new TenantEventDto()
        .setEventId(TransformDataUtils.convertToLongValue(result[0]))
        .setEventName(result[1].toString())
        .setEventType(ApiConstants.EVENT_TYPE.values()[Integer.valueOf(result[2].toString())])
        .setSeverity(ApiConstants.EVENT_SEVERITY.values()[Integer.valueOf(result[3].toString())])
        .setSource(ApiConstants.EVENT_SOURCE.values()[Integer.parseInt(result[4].toString())])
        .setDismissible(result[5] != null ? Boolean.valueOf(result[5].toString()) : null)
        .setAdded(new DateTime(((BigInteger) result[6]).longValue()))
        .setUpdated(new DateTime(((BigInteger) result[7]).longValue()))
        .setInitiatedById(TransformDataUtils.convertToLongValue(result[8]))
        .setTitle(result[9].toString())
        .setDescription(result[10].toString())
        .setDismissed(result[11] != null ? TransformDataUtils.convertToBooleanValue(result[11]) : false)
        .setLParam(result[12] != null ? Long.valueOf(result[12].toString()) : null)
        .setRParam(result[13] != null ? Long.valueOf(result[13].toString()) : null);
  }

  @SuppressWarnings("unchecked")
  private List<Event> runQuery(String text, Map<String, Object> params, int start, int count) {
    Query query = sessionFactory.getCurrentSession().createQuery(text);
    query.setCacheable(false);
    if (!params.isEmpty()) {
      for (String key : params.keySet()) {
        Object value = params.get(key);
        // Only the two user-id list keys are bound as collections. Other keys whose value is a
        // list, such as IN values from addGenericFilter or addUserFilter, go through setParameter.
        if(key.equals(LIST_USER_ID_EXP_DEL) || key.equals(LIST_USER_ID_DEL)) {
          query.setParameterList(key, (Collection) value);
        } else {
          query.setParameter(key, value);
        }
      }
    }
    // setFirstResult and setMaxResults page the query in the database, with start as the
    // zero-based first row.
    query.setMaxResults(count);
    query.setFirstResult(start);

    query.setResultTransformer(Transformers.aliasToBean(Event.class));

    return query.list();
  }

  /**
   * Binds the parameters the same way as runQuery, so the count and the listing see the same
   * values. HQL count returns a Long, which is cast to int.
   */
  protected int getTotalCount(String querySql, Map<String, Object> params) {
    Query query = sessionFactory.getCurrentSession().createQuery(querySql);
    query.setCacheable(false);
    if (!params.isEmpty()) {
      for (String key : params.keySet()) {
        Object value = params.get(key);
        if(key.equals(LIST_USER_ID_EXP_DEL) || key.equals(LIST_USER_ID_DEL)) {
          query.setParameterList(key, (Collection) value);
        } else {
          query.setParameter(key, value);
        }
      }
    }
    return ((Long) query.uniqueResult()).intValue();
  }

  /**
   * Builds one parenthesized clause from a group node by recursing into nested OR and AND nodes.
   * The children are joined with the node's operator. For example, an OR node with children c1 and
   * c2 adds "( c1 OR c2 )". Nested groups share the caller's params map, so putParameter's
   * suffixing keeps their names apart.
   */
  protected void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds, FilterCriterion.TYPE type) {
    if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
      List<String> subWhereClauses = new ArrayList<String>(criterion.getCriteria().size());
      for (FilterCriterion subCriterion : criterion.getCriteria()) {
        FilterCriterion.TYPE subType = subCriterion.getType();
        if (FilterCriterion.TYPE.OR.equals(subType) || FilterCriterion.TYPE.AND.equals(subType)) {
          extractRequest(subCriterion, subWhereClauses, params, includeUserIds, excludeUserIds, subType);
        } else {
          extractSingleRequest(subCriterion, subWhereClauses, params, includeUserIds, excludeUserIds);
        }
      }
      String operator = FilterCriterion.TYPE.OR.equals(type) ? " OR " : " AND ";
      whereClauses.add(MessageFormat.format("( {0} )", StringUtils.join(subWhereClauses, operator)));
    }
  }

  /**
   * Turns one leaf criterion into a where-fragment and its parameters. A null field name is
   * ignored, and a name unknown to EventFilter is logged as a warning and skipped, so neither case
   * narrows the query.
   */
  protected void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds) {
    String fieldName = criterion.getName();
    if (fieldName == null) {
      return;
    }
    EventFilter filterName = EventFilter.getByValue(fieldName);
    if (filterName == null) {
      alerter.l7warn("services.event.cannot.find.filter", new Object[]{criterion.toString()});
      return;
    }

    switch (filterName) {
      case ADDED:
        addAddedFilter(criterion, whereClauses, params);
        break;
      case DESCRIPTION:
      case TITLE:
        addTextFilter(criterion, whereClauses, params);
        break;
      case DISMISSED:
      case TYPE:
        addDefaultFilter(criterion, whereClauses, params);
        break;
      case DISMISSIBLE:
      case ID:
      case HIDDEN:
      case LPARAM:
      case NAME:
      case RPARAM:
      case RELATEDVID1:
      case SOURCE:
      case SEVERITY:
        addGenericFilter(criterion, whereClauses, params);
        break;
      case UPDATED:
        addUpdateFilter(criterion, whereClauses, params);
        break;
      case USER:
        addUserFilter(criterion, whereClauses, params, includeUserIds, excludeUserIds);
        break;
      case JOBID:
        addJobIdFilter(criterion, whereClauses, params);
        break;
      default:
        // Any EventFilter constant without a case above reaches this throw, which aborts the whole
        // query.
        throw new FeatureNotSupportedException("Unsupported filter: " + filterName);
    }
  }

  private void addDefaultFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // The field gets the e. prefix and the parameter is named after the EventFilter constant, with
    // a numeric suffix when that name is already taken.
    String fieldName = getFilterNameAlias(criterion.getName());
    Object fieldValue = criterion.getValue();
    EventFilter filterName = EventFilter.getByValue(criterion.getName());
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    String parameterName = putParameter(params, filterName.name(), fieldValue);
    whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, parameterName));
  }

  /**
   * Extract filters with generic values
   */
  private void addGenericFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // A values list takes precedence over the single value. For IN the placeholder is wrapped in
    // parentheses so the list binds as an HQL list.
    String fieldName = getFilterNameAlias(criterion.getName());
    List<Object> fieldValues = criterion.getValues();
    Object fieldValue = criterion.getValue();
    EventFilter filterName = EventFilter.getByValue(criterion.getName());
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    boolean isIn = FilterCriterion.TYPE.IN.equals(criterion.getType());
    String clause = isIn ? "({0} {1} (:{2}))" : "({0} {1} :{2})";
    String parameterName = putParameter(params, filterName.name(), fieldValues == null ? fieldValue : fieldValues);
    whereClauses.add(MessageFormat.format(clause, fieldName, action, parameterName));
  }

  private String putParameter(Map<String, Object> params, String baseName, Object value) {
    // Returns the first free name: baseName, then baseName1, baseName2 and so on. For example,
    // three text filters get text, text1 and text2.
    String parameterName = baseName;
    int index = 1;
    while (params.containsKey(parameterName)) {
      parameterName = baseName + index;
      index++;
    }
    params.put(parameterName, value);
    return parameterName;
  }

  private void addTextFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // Lowercases both the column and the value and wraps the value in % wildcards, so the match
    // ignores case. For example, "Disk" is bound as "%disk%".
    String fieldName = getFilterNameAlias(criterion.getName());
    Object fieldValue = criterion.getValue();
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    String parameterName = putParameter(params, "text", "%" + String.valueOf(fieldValue).toLowerCase() + "%");
    whereClauses.add(MessageFormat.format("lower({0}) {1} :{2}", fieldName, action, parameterName));
  }

  // a value of -1 in the filter stands for deleted users
  private void addUserFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds) {
    // Behaviour depends on the tenant mode. The master tenant, with or without multitenancy, finds
    // deleted users through User subqueries. Another tenant with multitenancy on relies on the
    // caller's excludeUserIds and includeUserIds. The -1 entry itself is never bound as a user id
    // once deleted users are resolved another way.
    String fieldName = getFilterNameAlias(criterion.getName());
    List<Object> fieldValues = criterion.getValues();
    EventFilter filterName = EventFilter.getByValue(criterion.getName());
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    // Values are compared through toString, so -1 is found whether it arrives as a number or a
    // string.
    boolean hasDeletedUser = fieldValues.stream().anyMatch(bo -> bo.toString().equals("-1"));
    boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
    boolean isSingleTenant = !MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
    // The requested ids without the -1 marker, used alongside a deleted-user clause.
    List<Object> values = fieldValues.stream().filter(t->!t.toString().equals("-1")).collect(Collectors.toList());
    if (!isMasterTenantEnabled && !isSingleTenant) {
      if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
        // Deleted users plus other users, but no id lists from the caller: the whole list, -1
        // included, is bound as plain values.
        if (hasDeletedUser && fieldValues.size() > 1) {
          if (excludeUserIds.size() == 0 && includeUserIds.size() == 0) {
            whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
            params.put(filterName.name(), fieldValues);
          } else {
            // excludeUserIds is bound under LIST_USER_ID_DEL and matched with in; includeUserIds
            // is bound under LIST_USER_ID_EXP_DEL and matched with not in, together with a nonzero
            // id. For example, values [5, -1], excludeUserIds [9] and includeUserIds [1, 2, 5]
            // match user 5, user 9, or any nonzero id outside [1, 2, 5] other than -1.
            String clauseInc = MessageFormat.format("(({0} in (:{1})) or ({0} not in (:{2}) and {0} != 0)) and triggeredByUserId != -1", fieldName, LIST_USER_ID_DEL, LIST_USER_ID_EXP_DEL);
            // When one list is empty, the clause leaves out its part so that no empty list
            // parameter is bound.
            if (excludeUserIds.size() == 0) {
              clauseInc = MessageFormat.format("({0} not in (:{1}) and {0} != 0) and triggeredByUserId != -1", fieldName, LIST_USER_ID_EXP_DEL);
            }else if (includeUserIds.size() == 0) {
              clauseInc = MessageFormat.format("({0} in (:{1})) and triggeredByUserId != -1", fieldName, LIST_USER_ID_DEL);
            }
            whereClauses.add(MessageFormat.format("(({0} {1} :{2}) or {3})", fieldName, action, filterName.name(), clauseInc));
            params.put(filterName.name(), values);
            if (excludeUserIds.size() > 0)
              params.put(LIST_USER_ID_DEL, excludeUserIds);
            if (includeUserIds.size() > 0)
              params.put(LIST_USER_ID_EXP_DEL, includeUserIds);
          }
        } else if (hasDeletedUser && fieldValues.size() == 1) {
          if (excludeUserIds.size() == 0 && includeUserIds.size() == 0) {
            // Only deleted users are requested and no id lists are available, so the always-false
            // clause makes the query return nothing.
            whereClauses.add("(1 != 1)");
          } else {
            String clausesStr = MessageFormat.format("(({0} in (:{1})) or ({0} not in (:{2}) and {0} != 0)) and triggeredByUserId != -1 ", fieldName, LIST_USER_ID_DEL, LIST_USER_ID_EXP_DEL);
            if (excludeUserIds.size() == 0) {
              clausesStr = MessageFormat.format("({0} not in (:{1}) and {0} != 0) and triggeredByUserId != -1", fieldName, LIST_USER_ID_EXP_DEL);
            }else if (includeUserIds.size() == 0) {
              clausesStr = MessageFormat.format("({0} in (:{1})) and triggeredByUserId != -1", fieldName, LIST_USER_ID_DEL);
            }
            whereClauses.add(clausesStr);
            if (excludeUserIds.size() > 0)
              params.put(LIST_USER_ID_DEL, excludeUserIds);
            if (includeUserIds.size() > 0)
              params.put(LIST_USER_ID_EXP_DEL, includeUserIds);
          }
        } else {
          whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
          params.put(filterName.name(), fieldValues);
        }
      }
    } else {
      if (hasDeletedUser && fieldValues.size() > 1) {
        // A deleted user here is a user whose state is DELETED, or a nonzero id with no User row
        // at all; -1 is excluded in both cases. The state ordinal is written into the HQL text
        // rather than bound.
        String clauseInc = MessageFormat.format("(({0} in (select us.id from User us where us.state = {1})) or ({0} not in (select us.id from User us) and {0} != 0)) and triggeredByUserId != -1 ", fieldName, User.STATE.DELETED.ordinal());
        whereClauses.add(MessageFormat.format("(({0} {1} :{2}) or {3})", fieldName, action, filterName.name(), clauseInc));
        params.put(filterName.name(), values);
      } else if (hasDeletedUser && fieldValues.size() == 1) {
        // A filter on deleted users alone binds no parameter, since the clause holds only
        // subqueries.
        whereClauses.add(MessageFormat.format("(({0} in (select us.id from User us where us.state = {1})) or ({0} not in (select us.id from User us) and {0} != 0)) and triggeredByUserId != -1 ", fieldName, User.STATE.DELETED.ordinal()));
      } else {
        whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
        params.put(filterName.name(), fieldValues);
      }
    }
  }

  private void addUpdateFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // A values list is treated as a range: the start is truncated to 0 ms and the end raised to
    // 999 ms, so both bounding seconds are fully included. For example, an end at second 30 with
    // 200 ms becomes second 30 with 999 ms.
    String fieldName = getFilterNameAlias(criterion.getName());
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    if (!org.apache.commons.collections4.CollectionUtils.isEmpty(criterion.getValues())) { //criterion BETWEEN
      // The range form reads two values, the start at index 0 and the end at index 1.
      DateTime startDate = ((DateTime) criterion.getValues().get(0)).withMillisOfSecond(0);
      DateTime endDate = ((DateTime) criterion.getValues().get(1)).withMillisOfSecond(999);
      String startName = putParameter(params, "start", startDate);
      String endName = putParameter(params, "end", endDate);
      whereClauses.add(MessageFormat.format("({0} {1} :{2} and :{3})", fieldName, action, startName, endName));
    } else if (criterion.getValue() != null) {
      //parse other expressions
      DateTime value = (DateTime) criterion.getValue();
      // The single-value form always binds under the fixed name updated rather than through
      // putParameter.
      whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, "updated"));
      params.put("updated", value);
    }
  }

  private void addAddedFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // Mirrors addUpdateFilter for the added column; the single-value form binds under the fixed
    // name added.
    String fieldName = getFilterNameAlias(criterion.getName());
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    if (!org.apache.commons.collections4.CollectionUtils.isEmpty(criterion.getValues())) { //criterion BETWEEN
      DateTime startDate = ((DateTime) criterion.getValues().get(0)).withMillisOfSecond(0);
      DateTime endDate = ((DateTime) criterion.getValues().get(1)).withMillisOfSecond(999);
      String startName = putParameter(params, "start", startDate);
      String endName = putParameter(params, "end", endDate);
      whereClauses.add(MessageFormat.format("({0} {1} :{2} and :{3})", fieldName, action, startName, endName));
    } else if (criterion.getValue() != null) {
      //parse other expressions
      DateTime value = (DateTime) criterion.getValue();
      whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, "added"));
      params.put("added", value);
    }
  }

  private void addJobIdFilter(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // A values list becomes an IN clause under the fixed parameter name values, whatever the
    // criterion's type. A single value uses the criterion's keyword. With neither, only the field
    // and keyword are written, with no parameter.
    String fieldName = getFilterNameAlias(criterion.getName());
    List<Object> fieldValues = criterion.getValues();
    Object fieldValue = criterion.getValue();
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());
    if (!org.apache.commons.collections4.CollectionUtils.isEmpty(fieldValues)) {
      whereClauses.add(MessageFormat.format("({0} IN (:{1}))", fieldName, "values"));
      params.put("values", fieldValues);
    } else if (fieldValue != null) {
      EventFilter filterName = EventFilter.getByValue(criterion.getName());
      whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
      params.put(filterName.name(), fieldValue);
    } else {
      whereClauses.add(MessageFormat.format("({0} {1})", fieldName, action));
    }
  }

  @Override
  public AlarmsJobSnapshotDto getMonitoringAlarms(String vid, @N String searchPhrase, int start, int pageSize) {
    // Matches alarms that are undismissed and not hidden and either relate to vid through
    // relatedVid1 with the MONITORING source, or carry one of the two fixed event names regardless
    // of vid. This count does not apply searchPhrase.
    NativeQuery nativeQuery = sessionFactory.getCurrentSession().
        createSQLQuery("select count(e.id) from events e where ((e.relatedVid1 = :vid AND e.source = :source) OR e.name = :name1 OR e.name = :name2) AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ").
        setParameter("vid", vid).
        setParameter("name1", "lic18").
        setParameter("name2", "error335").
        setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
        setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());

    int alarmTotalCount = ((Number)nativeQuery.uniqueResult()).intValue();

    // The list query adds the optional title or description search and pages by id, newest id
    // first.
    String queryAlarmList = "select e.id, e.name, e.severity, e.updated, e.progress, e.title, e.description, e.dismissible, e.dismissed " +
        "from events e " +
        "where ((e.relatedVid1 = :vid AND e.source = :source) OR e.name = :name1 OR e.name = :name2) AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";
    if (searchPhrase != null) {
      queryAlarmList = queryAlarmList + "AND (lower(e.title) like :searchPhrase OR lower(e.description) like :searchPhrase)";
    }
    queryAlarmList = queryAlarmList + "order by e.id desc limit :limit offset :offset";

    nativeQuery = sessionFactory.getCurrentSession().
        createSQLQuery(queryAlarmList).
        setParameter("vid", vid).
        setParameter("name1", "lic18").
        setParameter("name2", "error335").
        setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
        setParameter("limit", pageSize).
        setParameter("offset", start).
        setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());

    if (searchPhrase != null){
      nativeQuery.setParameter("searchPhrase", "%" + searchPhrase.toLowerCase()  + "%");
    }

    List alarmList = nativeQuery.list();
    List<EventDto> alarms = new ArrayList<EventDto>(alarmList.size());
    EventDto dto = null;
    for(Object o: alarmList) {
      Object[] chunk = (Object[])o;
      // Every row is given the ALARM type and the MONITORING source from constants instead of
      // being read from the row.
      dto = new EventDto().
          setId(Long.parseLong(chunk[0].toString())).
          setName(chunk[1].toString()).
          setSeverity(ApiConstants.EVENT_SEVERITY.values()[Integer.parseInt(chunk[2].toString())]).
          setType(DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, PlatformEventConstants.TYPE.ALARM)).
          setSource(DtoHelperService.convertTo(ApiConstants.EVENT_SOURCE.class, EventConstants.SOURCE.MONITORING)).
          setUpdated(new DateTime(((BigInteger)chunk[3]).longValue())).
          setProgress(chunk[4] == null ? 0 : Integer.parseInt(chunk[4].toString())).
          setTitle(chunk[5].toString()).
          setText(chunk[6].toString()).
          setDismissible(Boolean.parseBoolean(chunk[7].toString())).
          setDismissed(Boolean.parseBoolean(chunk[8].toString()));
      alarms.add(dto);
    }

    // An aggregate without GROUP BY returns one row. Its sums are null when no row matches, which
    // the null check below handles.
    String queryCounterList = "select sum(case e.severity when :sev1 then 1 else 0 end), sum(case e.severity when :sev2 then 1 else 0 end), sum(case e.dismissible when :dismissible then 1 else 0 end) " +
        "from events e " +
        "where ((e.relatedVid1 = :vid AND e.source = :source) OR e.name = :name1 OR e.name = :name2) AND e.dismissed = 'false' AND e.type = :type AND e.hidden = 'false' ";

    if (searchPhrase != null){
      queryCounterList = queryCounterList + "AND (lower(e.title) like :searchPhrase OR lower(e.description) like :searchPhrase)";
    }

    nativeQuery = sessionFactory.getCurrentSession().
        createSQLQuery(queryCounterList).
        setParameter("vid", vid).
        setParameter("name1", "lic18").
        setParameter("name2", "error335").
        setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).
        setParameter("sev1", PlatformEventConstants.SEVERITY.WARNING.ordinal()).
        setParameter("sev2", PlatformEventConstants.SEVERITY.ERROR.ordinal()).
        setParameter("dismissible", true).
        setParameter("source", EventConstants.SOURCE.MONITORING.ordinal());

    if (searchPhrase != null){
      nativeQuery.setParameter("searchPhrase", "%" + searchPhrase.toLowerCase() + "%");
    }
    List alarmCounterList = nativeQuery.list();

    int totalErrors = 0;
    int totalWarnings = 0;
    int totalDismissables = 0;
    for(Object o: alarmCounterList) {
      Object[] counters = (Object[]) o;
      // A null first sum means no alarm matched, so the totals stay zero.
      if (counters[0] == null) {
        continue;
      }
      totalWarnings += Integer.parseInt(counters[0].toString());
      totalErrors += Integer.parseInt(counters[1].toString());
      totalDismissables += Integer.parseInt(counters[2].toString());
    }
    // Unlike the other snapshots, this one carries the individual alarms, with start and the
    // unfiltered total.
    return AlarmsJobSnapshotDto.itemSnapshot(alarms, totalWarnings, totalErrors, start, alarmTotalCount, DatetimeUtils.getCurrentDatetime(), totalDismissables);
  }

  @Override
  @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
  public void dismissEventsWithCriteria(Filter filter) {
    // REQUIRES_NEW runs the update in its own transaction, committed apart from any transaction
    // the caller has open. Empty user-id lists are passed, so addUserFilter cannot use
    // caller-supplied id lists here.
    StringBuilder queryBuilder = new StringBuilder(HQL_QUERY_UPDATE_TEMPLATE);
    List<String> whereClauses = new ArrayList<>();
    Map<String, Object> params = new HashMap<>();

    for (FilterCriterion criterion : filter.getCriteria()) {
      FilterCriterion.TYPE type = criterion.getType();
      if (FilterCriterion.TYPE.OR.equals(type) || FilterCriterion.TYPE.AND.equals(type)) {
        extractRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList(), type);
      } else {
        extractSingleRequest(criterion, whereClauses, params, Collections.emptyList(), Collections.emptyList());
      }
    }

    // The dismissible condition is always present, so a filter with no criteria dismisses every
    // dismissible event and nothing else.
    queryBuilder.append(" WHERE e.dismissible = true");
    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(whereClauses)) {
      queryBuilder.append(" AND ");
      queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
    }

    Query query = sessionFactory.getCurrentSession().createQuery(queryBuilder.toString());

    if (!params.isEmpty()) {
      for (String key : params.keySet()) {
        Object value = params.get(key);
        // Every parameter goes through setParameter here, including values that are lists.
        query.setParameter(key, value);
      }
    }

    // A bulk HQL update goes straight to the database and bypasses entity state already loaded in
    // the session.
    query.executeUpdate();
  }

  private String getFilterNameAlias(String filterName) {
    // Adds the e. alias when it is missing. For example, "title" becomes "e.title", while
    // "e.title" stays unchanged.
    final String eventTableAlias = "e.";
    if (!filterName.startsWith(eventTableAlias)) {
      filterName = eventTableAlias + filterName;
    }
    return filterName;
  }

  protected String getSortBy(String sort) {
    // INITIATEDBY is replaced by a CASE expression over the joined user alias u, which only
    // HQL_QUERY_TEMPLATE_WITH_USER provides. Other columns just get the e. prefix.
    if (EventFilter.INITIATEDBY.getField().equals(sort)) {
      sort = getInitiatedByOrder();
    } else {
      if (!sort.startsWith("e.")) {
        sort = "e." + sort;
      }
    }
    return sort;
  }

  private String getInitiatedByOrder() {
    // Sorts by the name a user would see. The system user id sorts as the localized system label
    // and the anonymous id as the anonymous label. A user in state 2 or with no User row sorts as
    // the deleted label, and others by full name or else login, all lowercased. Doubled quotes in
    // the MessageFormat pattern come out as single quotes around the labels in HQL.
    return MessageFormat
      .format("LOWER(CASE WHEN e.triggeredByUserId={0} then ''{1}''"
            + " else (CASE WHEN e.triggeredByUserId={2} then ''{3}'' else (CASE WHEN (u.state =2 or u.id is null) then ''{4}'' else (CASE WHEN u.fullName IS NOT NULL then u.fullName else u.login end) end) end) end)",
            PlatformConstants.DEFAULT_SYSTEM_USER_ID, Lang.get("common.default.user.system"),
            PlatformConstants.DEFAULT_ANONYMOUS_USER_ID, Lang.get("common.default.user.anonymous"),
            Lang.get("common.default.user.deleted"));
  }
}
