/*
 * Builds and runs native SQL in the current Hibernate session to page through backup objects
 * visible for tape backups. Each object row carries its savepoint count, cartridge count and
 * latest savepoint time. Filter criteria become WHERE or HAVING fragments, and their named
 * parameters go into one shared map. The same SQL text and map first drive a row count and then a
 * paged data query. Sorting accepts only fields declared in TapeBackupObjectFilter, and results
 * are mapped by column position into TapeBackupResultTransformer.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.model.TapeBackupObjectFilter;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.utils.TransformDataUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TapeBackupDataMiningDao {
    @Autowired
    private SessionFactory sessionFactory;
    /**
     * Used as a fixed parameter name, not a column. The single-value and multi-select HV_TYPE
     * paths both bind it to true.
     */
    private static final String IS_VM_TEMPLATE = "IS_VM_TEMPLATE";
    private static final String VMWARE_VM_TEMPLATE = "VMWARE_VM_TEMPLATE";
    private static final String PROXMOX_VM_TEMPLATE = "PROXMOX_VM_TEMPLATE";
    private static final String IS_VM_TEMPLATE_FIELD_NAME = "backupObject.isVmTemplate";
    /**
     * Placeholders are field, operator keyword and parameter name, giving for example
     * "(savepointCount <op> :SAVEPOINT_COUNT_0)" once formatted.
     */
    private static final String BASIC_WHERE_PATTERN = "({0} {1} :{2})";
    /**
     * Joins a filter name to a counter so that repeated criteria on the same field get distinct
     * parameter names.
     */
    private static final String PARAM_SEPARATOR = "_";
    // Objects outside a repository that are either not emptied after being marked free or still have tape backups
    private static final String VISIBLE_TAPE_BACKUP_CONDITION =
            "backupObject.backupRepositoryId IS NULL AND (backupObject.EmptyAfterMarkAsFree = false OR EXISTS ("
                    + "SELECT 1 FROM Savepoints visibleSp "
                    + "INNER JOIN TapeBackups visiblePart ON visiblePart.SavepointId = visibleSp.Id "
                    + "WHERE visibleSp.BackupObjectSavepointId = backupObject.Id"
                    + "))";
    /**
     * Correlated subquery per outer object. COUNT(DISTINCT) skips the NULL savepoint ids produced
     * by the left joins, so an object whose savepoints have no tape backups counts 0.
     */
    private static final String SQL_QUERY_COUNT_SAVEPOINT = "(SELECT COUNT(DISTINCT(tb.savepointId)) FROM BackupObjects AS bo "
            + "LEFT JOIN Savepoints AS sp ON bo.id = sp.backupObjectSavepointId "
            + "LEFT JOIN TapeBackups AS tb ON sp.id = tb.savepointId "
            + "WHERE bo.backupRepositoryId IS NULL AND bo.Id = backupObject.id "
            + "GROUP BY bo.Id) AS savepointCount, ";
    /**
     * Same correlated shape as the savepoint count, but counts distinct cartridges that hold the
     * object's tape backups.
     */
    private static final String SQL_QUERY_COUNT_CARTRIDGE = "(SELECT COUNT(DISTINCT(tb.TapeCartridgeId)) FROM BackupObjects AS bo "
            + "LEFT JOIN Savepoints AS sp ON bo.id = sp.backupObjectSavepointId "
            + "LEFT JOIN TapeBackups AS tb ON sp.id = tb.savepointId "
            + "WHERE bo.backupRepositoryId IS NULL AND bo.Id = backupObject.id "
            + "GROUP BY bo.Id) AS tapeCartridgeCount, ";
    /**
     * Cartridge, location and stats are joined so filter fields can refer to their aliases. The
     * row fan-out from these joins is collapsed by the GROUP BY added later. The select-list order
     * must match the indexes read in runQuery's transformTuple.
     */
    private static final String SQL_QUERY_TEMPLATE = "SELECT backupObject.Id AS id, backupObject.Name AS name, backupObject.hvType AS hvType, backupObject.sourceType as sourceType, "
            + SQL_QUERY_COUNT_SAVEPOINT
            + SQL_QUERY_COUNT_CARTRIDGE
            + "MAX(savepoints.created) AS lastSavepoint "
            + "FROM BackupObjects AS backupObject "
            + "LEFT JOIN Savepoints AS savepoints ON backupObject.Id = savepoints.BackupObjectSavepointId "
            + "LEFT JOIN TapeBackups AS tapeBackups ON savepoints.Id = tapeBackups.SavepointId "
            + "LEFT JOIN TapeCartridges AS tapeCartridge ON tapeBackups.TapeCartridgeId = tapeCartridge.Id "
            + "LEFT JOIN TapeLocations AS tapeLocation ON tapeCartridge.TapeLocationId = tapeLocation.Id "
            + "LEFT JOIN BackupObjectStats AS stats ON backupObject.backupobjectstatsid = stats.id ";

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getTapeBackupObjectByFilterCriteria(Filter filter) {
        StringBuilder queryBuilder = new StringBuilder(SQL_QUERY_TEMPLATE);
        List<String> whereClauses = new ArrayList<>();
        List<String> havingClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // The visibility condition is added first, so every filtered query is limited to visible
        // objects and the WHERE list is never empty here.
        whereClauses.add(VISIBLE_TAPE_BACKUP_CONDITION);
        List<FilterCriterion> criteria = filter.getCriteria();
        // Top-level criteria are ANDed together, because each one appends its own clause to the
        // shared lists.
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, havingClauses, params);
        }

        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // GROUP BY must come before HAVING, since the HAVING fragments compare aggregated values
        // per object.
        queryBuilder.append(" GROUP BY backupObject.id ");

        if (CollectionUtils.isNotEmpty(havingClauses)) {
            queryBuilder.append(" HAVING ");
            queryBuilder.append(StringUtils.joinWith(" AND ", havingClauses.toArray()));
        }

        // The count runs before ORDER BY and paging are appended, so it covers every grouped row
        // that matches the filters.
        int totalCount = getTotalCount(queryBuilder.toString(), params);
        // Returning early here skips the second round trip when nothing matches.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // The sort column is concatenated into the SQL text rather than bound, so only fields
        // listed by the filter enum are accepted.
        final Set<String> allowedSortFields = buildAllowedSortFields();
        String safeSortColumn = null;
        boolean sortAsc = true;

        if (filter.getSorts() != null && !filter.getSorts().isEmpty()) {
            safeSortColumn = filter.getFirstSortAttribute();
            sortAsc = filter.getFirstSortAscAttribute();

            // A blank or unknown sort field falls back to id descending and overrides the
            // requested direction.
            if (StringUtils.isBlank(safeSortColumn) || !allowedSortFields.contains(safeSortColumn)) {
                safeSortColumn = "backupObject.id";
                sortAsc = false;
            }

            // The secondary id key breaks ties, which keeps page boundaries stable between
            // requests.
            queryBuilder.append(" ORDER BY " + safeSortColumn + (sortAsc ? " asc " : " desc ") + ", backupObject.id desc ");
        } else {
            // With no sort requested, the newest ids come first.
            queryBuilder.append(" ORDER BY backupObject.id desc ");
        }

        List<TapeBackupResultTransformer> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());

        return new ListResult(totalCount, results);
    }

    /**
     * Counts visible objects with no filters, joins or grouping, so each backup object is counted
     * once.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int countVisibleTapeBackupObjects() {
        Number count = (Number) createTapeBackupQuery(
                "SELECT COUNT(*) FROM BackupObjects backupObject WHERE " + VISIBLE_TAPE_BACKUP_CONDITION).uniqueResult();
        return count.intValue();
    }

    /**
     * Registering the entity classes declares the tables this native SQL reads. Hibernate can then
     * flush pending changes to those entities before running it and tie query-cache invalidation
     * to them.
     */
    private NativeQuery<?> createTapeBackupQuery(String sql) {
        return sessionFactory.getCurrentSession()
                .createSQLQuery(sql)
                .addSynchronizedEntityClass(BackupObject.class)
                .addSynchronizedEntityClass(Savepoint.class)
                .addSynchronizedEntityClass(TapeBackup.class);
    }

    /**
     * Enum entries with a blank field are left out, so they can never be chosen as a sort column.
     */
    private Set<String> buildAllowedSortFields() {
        Set<String> allowed = new HashSet<>();
        for (TapeBackupObjectFilter f : TapeBackupObjectFilter.values()) {
            String field = f.getField();
            if (StringUtils.isNotBlank(field)) {
                allowed.add(field);
            }
        }
        return allowed;
    }

    /**
     * Expands AND/OR groups one level deep. Child criteria that map to HAVING form their own group
     * in the outer HAVING list.
     */
    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params) {
        // The WHERE and HAVING parts of one group are joined separately, and each result is ANDed
        // at the outer level. For example, an OR of a NAME and a SAVEPOINT_COUNT criterion yields
        // one WHERE group and one HAVING group, and both must hold.
        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();
            List<String> internalHavingClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, internalHavingClauses, params);
            }
            String joiner = (criterion.getType() == FilterCriterion.TYPE.AND) ? " AND " : " OR ";
            // A group whose children produce no clauses, such as only PASSWORD or ENCRYPTION
            // criteria, adds nothing instead of empty parentheses.
            if (!internalWhereClauses.isEmpty()) {
                whereClauses.add("(" + StringUtils.joinWith(joiner, internalWhereClauses.toArray()) + ")");
            }
            if (!internalHavingClauses.isEmpty()) {
                havingClauses.add("(" + StringUtils.joinWith(joiner, internalHavingClauses.toArray()) + ")");
            }
        } else {
            extractSingleRequest(criterion, whereClauses, havingClauses, params);
        }
    }

    /**
     * Runs the final query with start as the row offset and count as the page size, applied to the
     * grouped rows.
     */
    private List<TapeBackupResultTransformer> runQuery(String text, Map<String, Object> params, int start, int count) {
        Query query = createTapeBackupQuery(text);
        query.setCacheable(false);
        bindParameters(query, params);
        query.setFirstResult(start);
        query.setMaxResults(count);
        // Column indexes follow SQL_QUERY_TEMPLATE: 0 id, 1 name, 2 hvType, 3 sourceType, 4
        // savepoint count, 5 cartridge count, 6 last savepoint. hvType and sourceType are stored
        // as ordinals and are turned back into enums by indexing values().
        query.setResultTransformer(new ResultTransformer() {
            @Override
            public Object transformTuple(Object[] objects, String[] strings) {
                return new TapeBackupResultTransformer()
                        .setId(TransformDataUtils.convertToLongValue(objects[0]))
                        .setName((String) objects[1])
                        .setHvType(HvType.values()[(Integer) objects[2]])
                        .setSourceType(BackupObject.SOURCE_TYPE.values()[(Integer) objects[3]])
                        .setSavepointCount(TransformDataUtils.convertToLongValue(objects[4]))
                        .setTapeCartridgeCount(TransformDataUtils.convertToLongValue(objects[5]))
                        .setLastSavepoint(TransformDataUtils.convertToDateTimeValue(objects[6]));
            }

            @Override
            public List transformList(List list) {
                return list;
            }
        });

        return query.list();
    }

    /**
     * Lists the whole grouped result and returns its size. The total therefore equals the number
     * of rows that paging walks over, but every matching row is fetched to get it.
     */
    private int getTotalCount(String querySql, Map<String, Object> params) {
        Query query = createTapeBackupQuery(querySql);
        query.setCacheable(false);
        bindParameters(query, params);
        return query.list().size();
    }

    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params) {
        // IN criteria with a null or empty value list skip this branch and take the single-value
        // path below.
        if ((criterion.getType() == FilterCriterion.TYPE.IN) && (criterion.getValues() != null) && (!criterion.getValues().isEmpty())) {
            extractMultiSelectRequest(criterion, whereClauses, params);
            return;
        }

        final String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        TapeBackupObjectFilter filterName = TapeBackupObjectFilter.getByValue(fieldName);
        // The operator keyword comes from the criterion type and is placed into the SQL text,
        // while only the value is bound.
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());

        switch (filterName) {
            case TAPE_CARTRIDGE_COUNT:
            case SAVEPOINT_COUNT:
            case TOTAL_SIZE:
                // The suffix is the current map size. For example, with two parameters already
                // bound, a savepoint-count criterion becomes SAVEPOINT_COUNT_2.
                String aggregateParam = filterName.name() + PARAM_SEPARATOR + params.size();
                havingClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, aggregateParam));
                params.put(aggregateParam, fieldValue);
                break;
            case LOCATION_NAME:
            case JOB_NAME:
            case NAME:
                String textParam = filterName.name() + PARAM_SEPARATOR + params.size();
                // The IS NOT NULL guard runs before lower(). The value is lowercased and wrapped
                // in %, so "Daily" is bound as "%daily%" for a substring match.
                whereClauses.add(MessageFormat.format("({0} IS NOT NULL AND lower({0}) {1} :{2})", fieldName, action, textParam));
                params.put(textParam, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
                break;
            case HV_TYPE:
                // Template values expand into two conditions: the hypervisor ordinal (VMWARE or
                // PROXMOX) and isVmTemplate bound to true.
                if (VMWARE_VM_TEMPLATE.equals(fieldValue) || PROXMOX_VM_TEMPLATE.equals(fieldValue)) {
                    HvType hvTypeEnum = VMWARE_VM_TEMPLATE.equals(fieldValue) ? HvType.VMWARE : HvType.PROXMOX;
                    whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, filterName.name()));
                    params.put(filterName.name(), hvTypeEnum.ordinal());
                    whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, IS_VM_TEMPLATE_FIELD_NAME, action, IS_VM_TEMPLATE));
                    params.put(IS_VM_TEMPLATE, true);
                } else {
                    whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, filterName.name()));
                    // Any other value must equal an HvType constant name, or Enum.valueOf throws
                    // IllegalArgumentException. The ordinal is bound because the column holds
                    // ordinals.
                    params.put(filterName.name(), Enum.valueOf(HvType.class, String.valueOf(fieldValue)).ordinal());
                }
                break;
            case SOURCE_TYPE:
            case LOCATION_ID:
            case TAPE_CARTRIDGE_ID:
                // These values are bound exactly as supplied by the criterion.
                whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, filterName.name()));
                params.put(filterName.name(), fieldValue);
                break;
            case LAST_SAVEPOINT_DATE:
                // EQ on a date matches the whole day. A value at 14:30 becomes a BETWEEN from
                // 00:00:00.000 to 23:59:59.999 of that same day.
                if (FilterCriterion.TYPE.EQ.equals(criterion.getType())) {
                    havingClauses.add(MessageFormat.format("({0} {1} :from_{2} AND :to_{2})", fieldName,
                            FilterUtils.convertToHqlKeyword(FilterCriterion.TYPE.BETWEEN), filterName.name()));
                    params.put("from_" + filterName.name(), ((DateTime) fieldValue).millisOfDay().withMinimumValue());
                    params.put("to_" + filterName.name(), ((DateTime) fieldValue).millisOfDay().withMaximumValue());
                } else {
                    // GT compares against the last millisecond of the given day, and GTE against its
                    // first. LT and LTE use the value as given.
                    if (FilterCriterion.TYPE.GT.equals(criterion.getType())) {
                        fieldValue = ((DateTime) fieldValue).millisOfDay().withMaximumValue();
                    } else if (FilterCriterion.TYPE.GTE.equals(criterion.getType())) {
                        fieldValue = ((DateTime) fieldValue).millisOfDay().withMinimumValue();
                    }
                    // Uses the same size-based suffix as the other aggregate criteria, so several
                    // date bounds can coexist.
                    String dateParam = filterName.name() + PARAM_SEPARATOR + params.size();
                    havingClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, dateParam));
                    params.put(dateParam, fieldValue);
                }
                break;
            // These criteria are accepted but add no condition and no parameter.
            case PASSWORD:
            case ENCRYPTION:
                break;
            default:
                // Any filter name not handled above stops the whole query build with an exception.
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }

    /**
     * Handles IN criteria with at least one value. Only HV_TYPE and LOCATION_ID are supported.
     */
    private void extractMultiSelectRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        final String fieldName = criterion.getName();
        List<Object> fieldValues = criterion.getValues();

        TapeBackupObjectFilter filterName = TapeBackupObjectFilter.getByValue(fieldName);
        switch (filterName) {
            case HV_TYPE:
                List<String> orClauses = new ArrayList<>(fieldValues.size());

                int idx = 0;
                for (Object val : fieldValues) {
                    String value = String.valueOf(val);
                    // Suffixes come from the position in the value list, giving HV_TYPE_0,
                    // HV_TYPE_1 and so on.
                    String hvParam = filterName.name() + PARAM_SEPARATOR + idx;
                    if (VMWARE_VM_TEMPLATE.equals(value) || PROXMOX_VM_TEMPLATE.equals(value)) {
                        HvType hvTypeEnum = VMWARE_VM_TEMPLATE.equals(value) ? HvType.VMWARE : HvType.PROXMOX;
                        // Template entries also require isVmTemplate. Every such entry binds the
                        // shared IS_VM_TEMPLATE parameter to the same true value.
                        orClauses.add(MessageFormat.format("({0} = :{1} AND {2} = :{3})", fieldName, hvParam, IS_VM_TEMPLATE_FIELD_NAME, IS_VM_TEMPLATE));
                        params.put(hvParam, hvTypeEnum.ordinal());
                        params.put(IS_VM_TEMPLATE, true);
                    } else {
                        orClauses.add(MessageFormat.format("({0} = :{1})", fieldName, hvParam));
                        params.put(hvParam, Enum.valueOf(HvType.class, value).ordinal());
                    }

                    idx++;
                }
                // Wrapping the alternatives in parentheses keeps the OR from mixing with the
                // surrounding AND clauses.
                whereClauses.add("(" + StringUtils.joinWith(" OR ", orClauses.toArray()) + ")");
                break;
            case LOCATION_ID:
                // Always compares tapeLocation.id whatever field name the criterion carries. The
                // whole value list is bound as one parameter.
                whereClauses.add(MessageFormat.format("(tapeLocation.id IN (:{0}))", filterName.name()));
                params.put(filterName.name(), fieldValues);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported multi-selection filter: " + filterName);
        }
    }

    /**
     * Collections are bound with setParameterList so that IN (:name) expands to one placeholder
     * per element. Every other value is bound as a single parameter.
     */
    private void bindParameters(Query query, Map<String, Object> params) {
        params.forEach((name, value) -> {
            if (value instanceof Collection) {
                query.setParameterList(name, (Collection) value);
            } else {
                query.setParameter(name, value);
            }
        });
    }
}
