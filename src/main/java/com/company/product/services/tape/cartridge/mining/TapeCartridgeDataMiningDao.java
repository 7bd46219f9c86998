/*
 * Builds and runs a paged Hibernate HQL query that returns the ids of tape cartridges matching a
 * caller's filter, shaped as TapeCartridgeResultTransformer beans. The public method starts from a
 * fixed SELECT with left joins, adds a device-visibility clause, and turns each filter criterion
 * into WHERE text plus named parameters through extractRequest, extractSingleRequest and
 * extractMultiSelectRequest. One shared clause list and one shared parameter map collect
 * everything those helpers write. The grouped query is run once to count matches, then again with
 * an ORDER BY from buildSafeOrderClause and paging limits to fetch the page.
 */
package com.company.product.services.tape.cartridge.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridgeFilter;
import com.company.product.services.tape.cartridge.mining.dto.TapeCartridgeResultTransformer;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@SuppressWarnings("unused")
public class TapeCartridgeDataMiningDao {

  /**
   * Supplies the current session to both the count and page queries, so both must run inside the
   * read-only transaction opened by getTapeCartridgeByFilterCriteria.
   */
  @Autowired
  private SessionFactory sessionFactory;


  /**
   * Left joins keep cartridges that have no device, drive, slot, pool, location or backups. The
   * backup and savepoint joins can yield several rows per cartridge, which the GROUP BY later
   * folds back to one row per id. The alias "id" is the property that aliasToBean fills.
   */
  private static final String HQL_QUERY_TEMPLATE = "SELECT tapeCartridge.id as id " +
      "FROM TapeCartridge as tapeCartridge " +
      "LEFT JOIN tapeCartridge.device as device " +
      "LEFT JOIN device.stateInfo as deviceState " +
      "LEFT JOIN tapeCartridge.libraryDrive as libraryDrive " +
      "LEFT JOIN tapeCartridge.librarySlot as librarySlot " +
      "LEFT JOIN tapeCartridge.mediaPool as mediaPool " +
      "LEFT JOIN tapeCartridge.location as location " +
      "LEFT JOIN tapeCartridge.tapeBackups as tapeBackups " +
      "LEFT JOIN tapeBackups.savepoint as savepoint ";
  /**
   * Sort and search key: the cartridge name, or its uuid when the name is null.
   */
  private static final String DISPLAY_NAME = "coalesce(tapeCartridge.name, tapeCartridge.uuid)";
  /**
   * Appended last to every ORDER BY, always ascending whatever the requested direction, so rows
   * with equal sort keys keep a fixed order from page to page.
   */
  private static final String ID_TIEBREAKER = ", tapeCartridge.id asc";

  /**
   * Retrieves a page of TapeCartridge objects in the shape returned by {@link TapeCartridgeResultTransformer},
   * constrained by the rules embedded in the provided filter.
   *
   * @param filter a filter containing filter criteria, pagination and sorting instructions
   * @return a paginated list of objects that match the filter criteria
   */
  @SuppressWarnings("unchecked")
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public ListResult getTapeCartridgeByFilterCriteria(Filter filter) {

    // Clauses and parameters are gathered first and appended together, because one criterion can
    // add several clauses or rewrite ones it added earlier.
    StringBuilder queryBuilder = new StringBuilder(HQL_QUERY_TEMPLATE);

    // The visibility clause goes in first, so the WHERE clause always has at least one condition
    // and never ends up as a bare keyword.
    List<String> whereClauses = new ArrayList<>(deviceShouldAccessible());
    Map<String, Object> params = new HashMap<>();

    // Each top-level criterion adds one clause or a parenthesized group, and all of them are
    // joined with AND below.
    for (FilterCriterion criterion : filter.getCriteria()) {
      extractRequest(criterion, whereClauses, params);
    }
    queryBuilder.append(" WHERE ");
    queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
    // Grouping by id gives one row per cartridge. The other grouped columns are the ones the ORDER
    // BY uses, including the aggregate count of savepoints in the contents sort.
    queryBuilder.append(" GROUP BY tapeCartridge.id, librarySlot.index, librarySlot.type, libraryDrive.index," +
        "device.name, location.name, mediaPool.name ");

    // Counted before the ORDER BY is appended, since sorting does not change how many rows match.
    int totalCount = getTotalCount(queryBuilder.toString(), params);
    // With nothing matching, the page query is skipped and an empty result is returned.
    if (totalCount == 0) {
      return new ListResult(0, Collections.emptyList());
    }

    // Ordering is added only for the page query. It also uses the same parameter map, so all
    // parameters must be bound by this point.
    queryBuilder.append(buildSafeOrderClause(filter));

    // start and count come straight from the filter and become the first-row offset and the page
    // size.
    List<TapeCartridgeResultTransformer> results = runQuery(queryBuilder.toString(), params, filter.getStart(),
      filter.getCount());

    return new ListResult(totalCount, results);
  }

  // Builds the ORDER BY clause from a whitelisted sort column, always ending with the id as tiebreaker
  protected String buildSafeOrderClause(Filter filter) {
    // The requested column is checked against the sortable map. If it is not allowed or is
    // missing, the NAME field is used instead.
    String requestedSortAttr = filter == null ? null : filter.getFirstSortAttribute();
    String safeSortAttr =
        FilterUtils.validateAndResolveSortColumn(TapeCartridgeFilter.getSortableMap(), requestedSortAttr,
            TapeCartridgeFilter.NAME.getField());

    // Ascending unless the filter explicitly says FALSE, so a null filter or a null flag both sort
    // ascending.
    boolean sortAsc = filter == null || !Boolean.FALSE.equals(filter.getFirstSortAscAttribute());
    String direction = sortAsc ? "asc" : "desc";
    StringBuilder order = new StringBuilder();
    if (StringUtils.isNotEmpty(safeSortAttr)) {
      // Slot sorting ranks cartridges with a CASE: offline gets -1, a normal slot or a drive gets
      // 0, a mail slot gets 1, and no slot and no drive gets 2. Equal ranks are then ordered by
      // drive index and slot index.
      if (safeSortAttr.equals(TapeCartridgeFilter.SLOT_INDEX.getField())) {
        int offStatus = TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE.ordinal();
        int slot = TapeLibrarySlot.TYPE.NORMAL_SLOT.ordinal();
        int mailSlot = TapeLibrarySlot.TYPE.MAIL_SLOT.ordinal();
        order.append(" ORDER BY ( CASE " +
            "WHEN (tapeCartridge.status = " + offStatus + ") THEN -1 " +
            "WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is null and libraryDrive.index is null)) THEN 2 " +
            "WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is not null and librarySlot.type = " + slot + " and libraryDrive.index is null)) THEN 0 " +
            "WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is null and libraryDrive.index is not null))THEN 0 " +
            "WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is not null and librarySlot.type = " + mailSlot + " and libraryDrive.index is null))THEN 1 " +
            "ELSE -1 END ) " + direction +
            ", libraryDrive.index " + direction + ", librarySlot.index " + direction +
            ", libraryDrive.index " + direction + ", librarySlot.index " + direction);
      } else if (safeSortAttr.equals(TapeCartridgeFilter.CONTENTS.getField())) {

        // Contents sorting ranks supported cartridges by how many distinct savepoints they hold
        // (one = 0, several = 1, none = 2), then empty = 3, alien = 4, and anything else = 5.
        // Within a rank, rows are ordered by that savepoint count.
        int supported = TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED.ordinal();
        int empty = TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY.ordinal();
        int alien = TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN.ordinal();

        order.append(" ORDER BY ( CASE WHEN (tapeCartridge.contents = " + supported +
            " and count(distinct savepoint.backupObjectSavepointId) = 1 )" +
            "THEN 0 WHEN (tapeCartridge.contents = " + supported +
            " and count(distinct savepoint.backupObjectSavepointId) > 1 ) " +
            "THEN 1 WHEN (tapeCartridge.contents = " + supported +
            " and count(distinct savepoint.backupObjectSavepointId) = 0 )" +
            "THEN 2 WHEN (tapeCartridge.contents = " + empty +
            " ) THEN 3 WHEN (tapeCartridge.contents = " + alien +
            " ) THEN 4 ELSE 5 END ) " + direction +
            ", count(distinct savepoint.backupObjectSavepointId) " + direction
        );
      } else if (safeSortAttr.equals(TapeCartridgeFilter.TYPE.getField())) {
        // Types are sorted by their localized labels from Lang, so the order follows the alphabet
        // of the current language rather than the enum ordinals.
        int readWork = TapeCartridge.TAPE_CARTRIDGE_TYPE.RW.ordinal();
        int worm = TapeCartridge.TAPE_CARTRIDGE_TYPE.WORM.ordinal();
        int readOnly = TapeCartridge.TAPE_CARTRIDGE_TYPE.READ_ONLY.ordinal();
        int cleaning = TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING.ordinal();
        order.append(" ORDER BY ( CASE WHEN (tapeCartridge.type = " + readWork + ") " +
            "THEN ('" + Lang.get("services.tape.cartridge.type.rw") + "') " +
            "WHEN (tapeCartridge.type = " + worm + ") " +
            "THEN ('" + Lang.get("services.tape.cartridge.type.worm") + "') " +
            "WHEN (tapeCartridge.type = " + readOnly + ") " +
            "THEN ('" + Lang.get("services.tape.cartridge.type.read_only") + "') " +
            "WHEN (tapeCartridge.type = " + cleaning + ") " +
            "THEN ('" + Lang.get("services.tape.cartridge.type.cleaning") + "') ELSE '' END ) " + direction);
      } else if (safeSortAttr.equals(TapeCartridgeFilter.NAME.getField())) {
        // NAME sorts on the display-name expression, so unnamed cartridges sort by their uuid.
        order.append(" ORDER BY " + DISPLAY_NAME + " " + direction);
      } else {
        // Any other whitelisted column is placed in the HQL as the resolved field.
        order.append(" ORDER BY " + safeSortAttr + " " + direction);
      }

      // Display name becomes the secondary key for every non-name sort. For a name sort it would
      // only repeat the primary key.
      if (!safeSortAttr.equals(TapeCartridgeFilter.NAME.getField())) {
        order.append(" , " + DISPLAY_NAME + " " + direction);
      }
    } else {
      order.append(" ORDER BY " + DISPLAY_NAME + " " + direction);
    }

    // Every branch ends up here, so the id tiebreaker is always the final key.
    return order.append(ID_TIEBREAKER).toString();
  }

  /**
   * Lets through cartridges with no device, and cartridges whose device state is not
   * CREATE_PENDING, using that enum's ordinal inlined as a literal.
   */
  private List<String> deviceShouldAccessible() {
    List<String> clauses = new ArrayList<>(2);
    clauses.add(
        "(device is null or device is not null AND deviceState.changeStatus not in (" +
        StateInfo.CHANGE_STATUS.CREATE_PENDING.ordinal() + "))");
    return clauses;
  }

  @SuppressWarnings("unchecked")
  private List<TapeCartridgeResultTransformer> runQuery(
    String text,
    Map<String, Object> params,
    int start,
    int count)
  {
    // Caching is turned off for both queries so each call reads current rows.
    Query query = sessionFactory.getCurrentSession().createQuery(text);
    query.setCacheable(false);
    bindParameters(query, params);

    // Hibernate applies offset and limit to the grouped, ordered query, so a page holds whole
    // cartridges.
    query.setFirstResult(start);
    query.setMaxResults(count);
    // aliasToBean copies each selected alias, here only id, onto a new
    // TapeCartridgeResultTransformer.
    query.setResultTransformer(Transformers.aliasToBean(TapeCartridgeResultTransformer.class));

    return query.list();
  }

  /**
   * Runs the grouped query without paging and counts the returned rows. Because of the GROUP BY,
   * that count equals the number of distinct matching cartridges.
   */
  private int getTotalCount(String querySql, Map<String, Object> params) {
    Query query = sessionFactory.getCurrentSession().createQuery(querySql);
    query.setCacheable(false);
    bindParameters(query, params);
    return query.list().size();
  }

  /**
   * Binds every entry of the shared map by name. The parameter names built in the extract methods
   * must match the placeholders in the clause text.
   */
  private void bindParameters(Query query, Map<String, Object> params) {
    params.forEach((name, value) -> {
      // Collections go through setParameterList so an "IN (:name)" placeholder expands to one bind
      // value per element.
      if (value instanceof Collection) {
        query.setParameterList(name, (Collection<?>) value);
      } else {
        query.setParameter(name, value);
      }
    });
  }

  /**
   * An AND or OR criterion turns its children into clauses joined by its own operator inside
   * parentheses. Children are handled by extractSingleRequest, so groups nested inside a group are
   * not expanded further.
   */
  private void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
      List<String> internalWhereClauses = new ArrayList<>();
      for (FilterCriterion internalCriterion : criterion.getCriteria()) {
        extractSingleRequest(internalCriterion, internalWhereClauses, params);
      }
      // For example, an OR group with children A and B adds "(A OR B)" to the outer list, which is
      // then ANDed with the other top-level clauses.
      String subQuery = StringUtils.joinWith(
          criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ",
          internalWhereClauses.toArray()
      );
      whereClauses.add("(" + subQuery + ")");
    } else {
      extractSingleRequest(criterion, whereClauses, params);
    }
  }

  /**
   * Turns one criterion into HQL clause text and, for most filters, adds named parameters. The
   * clauses it adds are later joined with the rest by AND, or by the enclosing group's operator.
   */
  private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
    // An IN criterion with values is handled entirely by the multi-select path. An IN criterion
    // without values falls through to the switch below.
    if (criterion.getType() == FilterCriterion.TYPE.IN && CollectionUtils.isNotNullAndNotEmpty(criterion.getValues())) {
      extractMultiSelectRequest(criterion, whereClauses, params);
      return;
    }

    String fieldName = criterion.getName();
    Object fieldValue = criterion.getValue();
    List<Object> fieldValues = criterion.getValues();
    // A value that is a cartridge type enum forces the TYPE branch, whatever name the criterion
    // carries.
    TapeCartridgeFilter filterName =
        (criterion.getValue() instanceof TapeCartridge.TAPE_CARTRIDGE_TYPE) ? TapeCartridgeFilter.TYPE :
            TapeCartridgeFilter.getByValue(fieldName);
    // The operator text (for example a LIKE-style or comparison keyword) comes from the criterion
    // type and is placed between the field and the parameter.
    String action = FilterUtils.convertToHqlKeyword(criterion.getType());

    switch (filterName) {

      case LABEL:
      case DEVICE_NAME:
      case LOCATION_NAME:
      case MEDIAPOOL_NAME:
        // Parameters are named after the filter and the number of parameters already bound, so
        // each criterion binds its own value.
        String textParam = filterName.name() + "_" + params.size();
        whereClauses.add(MessageFormat.format("({0} IS NOT NULL AND lower({0}) {1} :{2})", fieldName, action, textParam));
        params.put(textParam, '%' + String.valueOf(fieldValue).toLowerCase().trim() + '%');
        break;
      case NAME:
        textParam = filterName.name() + "_" + params.size();
        // Matches on the name-or-uuid expression instead of the raw field, and wraps the
        // lower-cased, trimmed value in % wildcards.
        whereClauses.add(MessageFormat.format("({0} IS NOT NULL AND lower({0}) {1} :{2})", DISPLAY_NAME, action, textParam));
        params.put(textParam, '%' + String.valueOf(fieldValue).toLowerCase().trim() + '%');
        break;
      case BACKUP_NAME:
        textParam = filterName.name() + "_" + params.size();
        // Keeps cartridges with any savepoint whose backup object matches the text through a
        // subquery. The field name here refers to the subquery alias bo.
        whereClauses.add(MessageFormat.format("(savepoint.backupObjectSavepointId IN " +
            "(SELECT bo.id FROM BackupObject as bo WHERE {0} IS NOT NULL AND lower({0}) {1} :{2}))", fieldName, action, textParam));
        params.put(textParam, '%' + String.valueOf(fieldValue).toLowerCase() + '%');
        break;
      case STATUS:
      case LOCATION_ID:
      case MEDIAPOOL_ID:
      case DEVICE_ID:
        // The parameter is named after the filter alone, so the map holds one value per filter
        // name.
        whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
        params.put(filterName.name(), fieldValue);
        break;
      case STATUS_TEXT:
        // A null status value turns into a fixed comparison with -1, and no parameter is bound.
        if (fieldValue == null) {
          whereClauses.add(MessageFormat.format("({0} = -1)", fieldName));
          break;
        }
        whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
        params.put(filterName.name(), fieldValue);
        break;
      case TYPE_TEXT:
        // Each selected type adds its own clause to the outer list, and those clauses are joined
        // with OR. RW excludes protected and cleaning-marked cartridges, while READ_ONLY and
        // CLEANING also take in cartridges protected or marked later.
        HashSet fieldVals = (HashSet) fieldValue;
        // Marks where this criterion's clauses start in the list, so joinWithOrFrom can combine
        // only those.
        int firstTypeClause = whereClauses.size();
        for (Object val : fieldVals) {
          if (val == null) {
            whereClauses.add(MessageFormat.format("{0} = -1", fieldName));
          } else if (val == TapeCartridgeFilter.TapeTypes.RW) {
            whereClauses.add(
                MessageFormat.format(" (tapeCartridge.type = {0} and tapeCartridge.protectedDate is null and tapeCartridge.markedAsCleaningDate is null) ",
                    TapeCartridge.TAPE_CARTRIDGE_TYPE.RW.ordinal()));
          } else if (val == TapeCartridgeFilter.TapeTypes.READ_ONLY) {
            whereClauses.add(
                MessageFormat.format(" (tapeCartridge.type = {0} or tapeCartridge.protectedDate is not null)",
                    TapeCartridge.TAPE_CARTRIDGE_TYPE.READ_ONLY.ordinal()));
          } else if (val == TapeCartridgeFilter.TapeTypes.CLEANING) {
            whereClauses.add(
                MessageFormat.format("(tapeCartridge.type = {0} or tapeCartridge.markedAsCleaningDate is not null)",
                    TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING.ordinal()));
          }
        }
        // Several selected types become one OR group. A single selected type stays as its own
        // clause.
        joinWithOrFrom(whereClauses, firstTypeClause);
        break;
      case CONTENT_TEXT:
        HashSet<Object> contents = (HashSet) fieldValue;
        int firstContentClause = whereClauses.size();
        // The first numeric entry found while iterating the set, 0 if there is none, sets the
        // backup count that the BACKUP and BACKUPS branches compare against.
        int numberOfBackups = 0;
        for (Object content : contents) {
          if (content != null && StringUtils.isNumeric(content.toString())) {
            numberOfBackups = Integer.parseInt(content.toString());
            break;
          }
        }
        // Each selected contents value adds its own clause, and joinWithOrFrom then ORs them
        // together. Every clause that uses the shared parameter binds the SUPPORTED contents
        // value.
        for (Object val : contents) {
          if (val == null) {
            whereClauses.add(MessageFormat.format("({0} = -1)", fieldName));
          } else if (val == TapeCartridgeFilter.TapeContents.CLEANING_CARTRIDGE) {
            // A cleaning cartridge counts here by its type or by having a cleaning mark date.
            whereClauses.add(
                MessageFormat.format("(tapeCartridge.markedAsCleaningDate is not null or tapeCartridge.type = {0})",
                    TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING.ordinal()));
          } else if ((val == TapeCartridgeFilter.TapeContents.INCOMPLETE_BACKUPS && numberOfBackups == 0) ||
              val == TapeCartridgeFilter.TapeContents.MARKED_AS_FREE) {
            whereClauses.add(MessageFormat.format("({0} {1} :{2} and tapeCartridge.state = {3})", fieldName, action, filterName.name(),
                val == TapeCartridgeFilter.TapeContents.INCOMPLETE_BACKUPS ?
                    TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY.ordinal() : TapeCartridge.TAPE_CARTRIDGE_STATE.MARKED_AS_FREE.ordinal()));
            params.put(filterName.name(), TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
          } else if (val == TapeCartridgeFilter.TapeContents.BACKUP) {
          	// When a backup count was given, only BACKUP or BACKUP_FULL cartridges with exactly
          	// that many backups match. When none was given, BACKUP, BACKUP_FULL and BACKUP_OLD
          	// match, and so does any BACKUP_EMPTY cartridge.
          	if (numberOfBackups > 0){
              whereClauses.add(MessageFormat.format("({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4}) and tapeCartridge.numberOfBackups = {5})", fieldName, action, filterName.name(),
                TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(),
                numberOfBackups));
            }else {
          	  String clauseInc = MessageFormat.format("{0} {1} :{2} and tapeCartridge.state = {3}", fieldName, action, filterName.name(),
                  TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY.ordinal());
          	  whereClauses.add(MessageFormat.format("(({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4} or tapeCartridge.state = {5})) or ({6}))", fieldName, action, filterName.name(),
                TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(),
                TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD.ordinal(),clauseInc));
            }
            params.put(filterName.name(), TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
          } else if (val == TapeCartridgeFilter.TapeContents.BACKUPS) {
            // With a count above 1, the count must match exactly. With no count, any BACKUP or
            // BACKUP_FULL cartridge with more than one backup matches, or any BACKUP_OLD one. With
            // a count of exactly 1, this value adds no clause.
            if (numberOfBackups > 1) {
              whereClauses.add(MessageFormat.format(
                      "({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4}) and tapeCartridge.numberOfBackups = {5})",
                      fieldName, action, filterName.name(),
                      TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP.ordinal(),
                      TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(),
                      numberOfBackups)
              );
              params.put(filterName.name(), TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
            } else if (numberOfBackups == 0) {

              whereClauses.add(MessageFormat.format(
                  "({0} {1} :{2} and ((tapeCartridge.state = {3} or tapeCartridge.state = {4}) and tapeCartridge.numberOfBackups > 1) or tapeCartridge.state = {5})",
                  fieldName, action, filterName.name(),
                  TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP.ordinal(),
                  TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(),
                  TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD.ordinal()));
              params.put(filterName.name(), TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
            }
          } else if (val == TapeCartridgeFilter.TapeContents.UNDENTIFY) {
            // Matches cartridges whose contents field is null, and binds no parameter.
            whereClauses.add(MessageFormat.format("{0} Is null", fieldName));
          } else if (val == TapeCartridgeFilter.TapeContents.EMPTY ||
              val == TapeCartridgeFilter.TapeContents.UNKNOWN ||
              val == TapeCartridgeFilter.TapeContents.ALIEN){
            // The parameter name is suffixed with the map size so that each of EMPTY, UNKNOWN and
            // ALIEN binds its own contents value.
            String contentParam = filterName.name() + "_" + params.size();
            whereClauses.add(MessageFormat.format("{0} {1} :{2}", fieldName, action, contentParam));
            params.put(contentParam, val == TapeCartridgeFilter.TapeContents.EMPTY ?
                TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY : (val == TapeCartridgeFilter.TapeContents.UNKNOWN ?
                TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN : TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN));
          }else if (StringUtils.isNumeric(val.toString())){

            // A numeric entry adds its own exact-count clause, ORed with whatever clauses the
            // other selected values produced.
            int numberOfBackup = Integer.parseInt(val.toString());
            whereClauses.add(MessageFormat.format(
                "({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4}) and (tapeCartridge.numberOfBackups = {5} ))",
                fieldName, action, filterName.name(),
                TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP.ordinal(),
                TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(),
                numberOfBackup));
            params.put(filterName.name(), TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
          }
        }
        // Replaces this criterion's clauses with a single parenthesized OR group when it produced
        // more than one.
        joinWithOrFrom(whereClauses, firstContentClause);
        break;
      case TYPE:
        // The enum is reduced to its ordinal and written into the HQL as a literal instead of
        // being bound. Types other than RW, READ_ONLY and CLEANING add no clause.
        fieldValue = ((TapeCartridge.TAPE_CARTRIDGE_TYPE) criterion.getValue()).ordinal();

        // RW excludes cartridges with a protection or cleaning date, while READ_ONLY and CLEANING
        // also take in cartridges that carry those dates.
        if (fieldValue.equals(TapeCartridge.TAPE_CARTRIDGE_TYPE.RW.ordinal())) {
          whereClauses.add(MessageFormat.format("({0} {1} {2}) AND tapeCartridge.protectedDate is null and tapeCartridge.markedAsCleaningDate is null", fieldName, action, fieldValue));
        } else if (fieldValue.equals(TapeCartridge.TAPE_CARTRIDGE_TYPE.READ_ONLY.ordinal())) {
          whereClauses.add(MessageFormat.format("(({0} {1} {2}) OR tapeCartridge.protectedDate is not null)" , fieldName, action, fieldValue));
        } else if (fieldValue.equals(TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING.ordinal())) {
          whereClauses.add(MessageFormat.format("(({0} {1} {2}) OR tapeCartridge.markedAsCleaningDate is not null)" , fieldName, action, fieldValue));
        }
        break;
      case LAST_WRITTEN:
      case OVER_WRITABLE_AFTER:

        // EQ on a date becomes a BETWEEN over the whole day of the given value. For example, 14:30
        // on some day gives 00:00:00.000 to 23:59:59.999 of that same day.
        if (FilterCriterion.TYPE.EQ.equals(criterion.getType())) {
          whereClauses.add(MessageFormat.format(
              "({0} {1} :from_{2} AND :to_{2})",
              fieldName,
              FilterUtils.convertToHqlKeyword(FilterCriterion.TYPE.BETWEEN),
              filterName.name()
          ));
          params.put("from_" + filterName.name(), ((DateTime)fieldValue).millisOfDay().withMinimumValue());
          params.put("to_" + filterName.name(), ((DateTime)fieldValue).millisOfDay().withMaximumValue());
        } else {
          // GT compares against the last millisecond of the given day, and GTE against its first.
          // Other operators use the value as passed.
          if (FilterCriterion.TYPE.GT.equals(criterion.getType())) {
            fieldValue = ((DateTime) fieldValue).millisOfDay().withMaximumValue();
          } else if (FilterCriterion.TYPE.GTE.equals(criterion.getType())) {
            fieldValue = ((DateTime) fieldValue).millisOfDay().withMinimumValue();
          }
          // Each bound gets its own parameter, so a range on one field keeps both values.
          String dateParam = filterName.name() + "_" + params.size();
          whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, dateParam));
          params.put(dateParam, fieldValue);
        }
        break;
      case SLOT_INDEX:
      case DRIVE_INDEX:

        // BETWEEN takes the first two entries of the value list as its lower and upper bounds.
        if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {
          whereClauses.add(MessageFormat.format(
              "({0} {1} :from{2} AND :to{2})",
              fieldName,
              action,
              filterName.name()
            ));
          params.put("from" + filterName.name(), fieldValues.get(0));
          params.put("to" + filterName.name(), fieldValues.get(1));
        } else {
          whereClauses.add(MessageFormat.format("({0} {1} :{2})",  fieldName, action, filterName.name()));
          params.put(filterName.name(), fieldValue);
        }
        break;
      case CAPACITY:
      case FREE_SPACE:
      case USED_SPACE:
        // Sizes arrive in MB. Above 1,048,576 MB they are compared as TB rounded to 2 places,
        // otherwise as GB rounded to 1 place. For example, 1536 MB becomes 1.5 and is compared
        // with ROUND(field/1024.0, 1).
        Long mbToTb = 1024 * 1024L;
        Long mbToGb = 1024L;
        Long filterValue = (Long)fieldValue;
        Double compareValue = 0D;
        String sizeParam = filterName.name() + "_" + params.size();
        if (filterValue > mbToTb) {
          compareValue = filterValue.longValue() / new Double(mbToTb.longValue());
          // Rounds the parameter the same way as the HQL ROUND, so values shown rounded compare
          // equal. For example, 2,621,440 MB gives 2.5.
          compareValue = Math.round(compareValue * 100) / 100D;
          whereClauses.add(MessageFormat.format("(ROUND({0}/{1}, 2) {2} :{3})", fieldName, new Double(mbToTb.longValue()).toString(), action, sizeParam));
        } else {
          compareValue = filterValue.longValue() / new Double(mbToGb.longValue());
          compareValue = Math.round(compareValue * 10) / 10D;
          whereClauses.add(MessageFormat.format("(ROUND({0}/{1}, 1) {2} :{3})", fieldName, new Double(mbToGb.longValue()).toString(), action, sizeParam));
        }
        params.put(sizeParam, compareValue);
        break;
      default:
        // Filters without a branch here, including a recognized filter with an unexpected
        // operator, stop the whole query with this exception.
        throw new FeatureNotSupportedException("unsupported filter: " + filterName);
    }
  }

  /**
   * Handles IN criteria. The type field becomes an OR of per-type clauses with the same protection
   * and cleaning-date rules as the single TYPE filter. Every other field binds its value list to a
   * single IN parameter.
   */
  private void extractMultiSelectRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {

    String fieldName = criterion.getName();
    List<Object> fieldValues = criterion.getValues();
    TapeCartridgeFilter filterName = TapeCartridgeFilter.getByValue(fieldName);

    if (TapeCartridgeFilter.TYPE.getField().equals(fieldName)) {
      List<String> orClauses = new ArrayList<>(fieldValues.size());

      for (Object val : fieldValues) {
        TapeCartridge.TAPE_CARTRIDGE_TYPE type = (TapeCartridge.TAPE_CARTRIDGE_TYPE) val;
        int ordinal = type.ordinal();
        switch (type) {
          case RW:
            orClauses.add(MessageFormat.format("({0} = {1} and tapeCartridge.protectedDate is null and tapeCartridge.markedAsCleaningDate is null)", fieldName, ordinal));
            break;
          case READ_ONLY:
            orClauses.add(MessageFormat.format("({0} = {1} or tapeCartridge.protectedDate is not null)", fieldName, ordinal));
            break;
          case CLEANING:
            orClauses.add(MessageFormat.format("({0} = {1} or tapeCartridge.markedAsCleaningDate is not null)", fieldName, ordinal));
            break;
          default:
            orClauses.add(MessageFormat.format("({0} = {1})", fieldName, ordinal));
        }
      }
      whereClauses.add("(" + StringUtils.joinWith(" OR ", orClauses.toArray()) + ")");
    } else {
      // The list is bound as one collection parameter, which bindParameters expands through
      // setParameterList.
      whereClauses.add(MessageFormat.format("({0} IN (:{1}))", fieldName, filterName.name()));
      params.put(filterName.name(), fieldValues);
    }
  }

  /**
   * Folds every clause from index from to the end into one parenthesized OR clause, leaving zero
   * or one clause untouched. For example, with from = 1 and the list [D, A, B], the result is [D,
   * (A OR B)].
   */
  private static void joinWithOrFrom(List<String> whereClauses, int from) {
    // subList is a live view, so clearing it removes those entries from whereClauses itself before
    // the joined clause is appended.
    List<String> added = whereClauses.subList(from, whereClauses.size());
    if (added.size() > 1) {
      String joined = "(" + StringUtils.joinWith(" OR ", added.toArray()) + ")";
      added.clear();
      whereClauses.add(joined);
    }
  }



}
