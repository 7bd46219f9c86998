/*
 * Enum naming the alert history fields that can be filtered on, with a lookup from field name to
 * constant, value conversion from request strings, and a map of sortable columns. The static block
 * and createSortableTemplatesMap run after all constants exist, so both maps hold all six fields.
 */
package com.company.product.services.datasecurity.alert.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum AlertHistoryFilter implements BasicFilter {
  ID("id"),
  NAME("name"),
  SOURCENAME("sourceName"),
  DESCRIPTION("description"),
  SEVERITY("severity"),
  TRIGGERED("triggered");

  /**
   * Keyed by the exact field name, so the lookup is case-sensitive: "sourceName" matches but
   * "sourcename" gives null from getByValue.
   */
  private static Map<String, AlertHistoryFilter> LOOKUP_MAP = new HashMap<>();

  static {
    for (AlertHistoryFilter filter : AlertHistoryFilter.values()) {
      LOOKUP_MAP.put(filter.getField(), filter);
    }
    // The variable is replaced by an unmodifiable view once filled, so later put calls would
    // throw.
    LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
  }

  private static final Map<String, String> SORTABLE_MAP = createSortableTemplatesMap();

  private static Map<String, String> createSortableTemplatesMap() {
    Map<String, String> m = new HashMap<>();
    for (AlertHistoryFilter f : values()) {
      // Keys are lower-cased while the values keep the original spelling, so "sourcename" resolves
      // to "sourceName".
      String key = f.getField().toLowerCase();
      m.put(key, f.getField());
    }
    return Collections.unmodifiableMap(m);
  }

  private String field;

  private AlertHistoryFilter(String field) {
    this.field = field;
  }

  @Override
  public String getField() {
    return field;
  }

  @Override
  public String getSubField() {
    return null;
  }

  public static AlertHistoryFilter getByValue(String field) {
    return LOOKUP_MAP.get(field);
  }

  @Override
  public Object castValue(String o) {
    // SEVERITY turns a constant name into its ordinal; Enum.valueOf throws
    // IllegalArgumentException for an unknown name and NullPointerException for null.
    if (SEVERITY.getField().equals(field)) {
      return Enum.valueOf(ApiConstants.MONITORING_ALERT_SEVERITY.class, o).ordinal();
    } else if (TRIGGERED.getField().equals(field)) {
      // Joda parses an ISO-style date-time string and throws IllegalArgumentException when the
      // text does not match.
      return DateTime.parse(o);
    }
    return o;
  }

  public static Map<String, String> getSortableMap() {
    return SORTABLE_MAP;
  }
}
