/*
 * Enum naming the alert template fields that can be filtered or sorted on: getByValue maps an
 * exact field name to its constant, castValue turns a request string into the type the field
 * needs, and validateAndResolveSortColumn checks a sort column against a fixed, case-insensitive
 * whitelist. Both maps are built in static initialisers that run after the constants exist.
 */
package com.company.product.services.datasecurity.alert.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum AlertTemplateFilter implements BasicFilter {
  ID("id"),
  NAME("name"),
  SOURCE_NAME("sourceName"),
  STATE("state"),
  SEVERITY("severity"),
  ADDED("added"),
  UPDATED("updated");

  /**
   * Case-sensitive lookup by field name, wrapped read-only after filling; unknown names give null.
   */
  private static Map<String, AlertTemplateFilter> LOOKUP_MAP = new HashMap<>();

  static {
    for (AlertTemplateFilter filter : AlertTemplateFilter.values()) {
      LOOKUP_MAP.put(filter.getField(), filter);
    }
    LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
  }

  private String field;

  private AlertTemplateFilter(String field) {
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

  public static AlertTemplateFilter getByValue(String field) {
    return LOOKUP_MAP.get(field);
  }

  @Override
  public Object castValue(String o) {
    if (STATE.getField().equals(field)) {
      // STATE yields a Boolean: true only when the text equals ENABLED's toString, false for any
      // other text, and a null o throws NullPointerException.
      return o.equals(ApiConstants.MONITORING_ALERT_STATE.ENABLED.toString());
    } else if (SEVERITY.getField().equals(field)) {
      return Enum.valueOf(ApiConstants.MONITORING_ALERT_SEVERITY.class, o).ordinal();
    } else if (ADDED.getField().equals(field) || UPDATED.getField().equals(field)) {
      return DateTime.parse(o);
    }

    return o;
  }

  /**
   * Static initialisers run in textual order, but this one only reads constants, which are already
   * built, so its position after castValue does not matter.
   */
  private static final Map<String, String> SORTABLE_MAP = createSortableTemplatesMap();

  private static Map<String, String> createSortableTemplatesMap() {
    Map<String, String> m = new HashMap<>();
    // Only four of the seven fields are sortable; id, sourceName and added are left out, and the
    // keys are lower case to match the lower-casing done on lookup.
    m.put("name", NAME.getField());
    m.put("updated", UPDATED.getField());
    m.put("state", STATE.getField());
    m.put("severity", SEVERITY.getField());
    return Collections.unmodifiableMap(m);
  }

  /**
   * Case-insensitive check: "Updated" becomes "updated" and resolves to "updated", while "id" or
   * null gives null, which isSortable reports as false.
   */
  public static String validateAndResolveSortColumn(String requested) {
    if (requested == null) {
      return null;
    }
    return SORTABLE_MAP.get(requested.toLowerCase());
  }

  public static boolean isSortable(String requested) {
    return (validateAndResolveSortColumn(requested) != null);
  }
}
