/*
 * Builds native SQL subqueries, one per hypervisor type, that project a table onto the shared
 * columns id, name, MASTERTENANTVID, TYPE and itemTypeDisplay so a caller can join several with
 * UNION ALL. The discovered variant also joins a state info table and drops rows whose state is
 * INACCESSIBLE or ERROR. When search text is not empty, a WHERE clause with the named parameter
 * :searchText is appended, and the caller must bind that parameter. Implementers supply
 * buildQuery; buildDiscoveredQuery defaults to it.
 */
package com.company.product.services.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;

import org.apache.commons.lang3.StringUtils;

public interface InventoryHypervisorQueryBuilder {

	/**
	 * Alias of the master vid column in every subquery; when no master vid column is given, the
	 * empty literal '' is selected under this alias.
	 */
	static final String MASTERTENANTVID = "MASTERTENANTVID";
	/**
	 * The State column is compared against enum ordinals, so reordering Stateful.STATE changes
	 * which rows are filtered out.
	 */
	static final int STATE_INACCESSIBLE_ORDINAL = Stateful.STATE.INACCESSIBLE.ordinal();
	static final int STATE_ERROR_ORDINAL = Stateful.STATE.ERROR.ordinal();

	/**
	 * Only the presence of searchText matters here; its value is never inlined and is bound later
	 * through :searchText.
	 */
	public default String buildQueryTemplate(final String tableName, CommonConstants.HvType hvType, String masterVidColumn, final String searchText) {
		return "("
			+ "SELECT * FROM "
			+ "(SELECT  "
				+ "o.id AS id, o.name AS name, " + (StringUtils.isNotEmpty(masterVidColumn)? "o."+masterVidColumn : "''") + " AS "+MASTERTENANTVID+", '"+hvType+"' AS TYPE, " + buildItemTypeDisplayFrom(hvType) + " AS itemTypeDisplay "
				+ " FROM " + tableName + " AS o"
			+ ") AS rs "
			+ (StringUtils.isNotEmpty(searchText)?buildWhereClause(searchText):"")
			+ ")";
	}

	public default String buildDiscoveredQueryTemplate(final String tableName, final String stateInfoTableName, CommonConstants.HvType hvType, String masterVidColumn, final String searchText) {
		return "("
			+ "SELECT * FROM "
			+ "("
				+ "SELECT "
				+ "o.id AS id, o.name AS name, " + (StringUtils.isNotEmpty(masterVidColumn) ? "o."+masterVidColumn : "''") + " AS " + MASTERTENANTVID + ", '" + hvType + "' AS TYPE, " + buildItemTypeDisplayFrom(hvType) + " AS itemTypeDisplay "
				+ " FROM " + tableName + " AS o "
				+ " INNER JOIN " +stateInfoTableName + " AS s ON s.Id = o.StateInfoId "
				+ " WHERE s.State NOT IN (" + STATE_INACCESSIBLE_ORDINAL + ", " + STATE_ERROR_ORDINAL + ") "
				+ ") AS rs "
			+ (StringUtils.isNotEmpty(searchText)?buildWhereClause(searchText):"")
			+ ")";
	}

	public default String buildDiscoveredQuery(final String searchText) {
		return buildQuery(searchText);
	}

	/**
	 * Single quotes in the localized label are doubled before it is inlined as an SQL literal, so
	 * a label O'Neil becomes 'O''Neil'.
	 */
	public default String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
		return " '" + getItemTypeDisplay(hvType, "").replace("'", "''") + "' ";
	}

	/**
	 * Both conditions share one :searchText parameter; the columns are lowercased but the bound
	 * value is used as given.
	 */
	default String buildWhereClause(final String searchText) {
		return " WHERE lower(rs.name) LIKE :searchText OR lower(rs.itemTypeDisplay) LIKE :searchText ";
	}

	/**
	 * For an hvType named ABC and an empty subType the message key is name.abc.di.default; a
	 * subType XY gives name.abc.di.xy.
	 */
	default String getItemTypeDisplay(CommonConstants.HvType hvType, String subType) {
		final String keyHvType = StringUtils.lowerCase(hvType.name()), keySubType = StringUtils.isEmpty(subType)?"default":StringUtils.lowerCase(subType);
		return Lang.get("name." + keyHvType + ".di."  + keySubType);
	}

	/**
	 * Each implementation must return a parenthesized subquery with the same five columns in the
	 * same order, otherwise the UNION ALL in the DAO fails.
	 */
	public String buildQuery(final String searchText);
}
