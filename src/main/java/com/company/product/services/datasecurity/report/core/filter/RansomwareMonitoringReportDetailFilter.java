/*
 * Lists the ransomware report detail fields that can be filtered on and turns raw filter strings
 * into typed values. castValue uses reflection on RansomwareMonitoringReportDetail to find the
 * declared type of the named field. When a sub-field is set, it looks in that field's type
 * instead, or in its element type if the field is a List. It then parses the string as an enum,
 * Long, Integer or Boolean, or else returns it unchanged.
 */
package com.company.product.services.datasecurity.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportDetail;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum RansomwareMonitoringReportDetailFilter implements BasicFilter {
    REPORT_ID("reportId", null),
    SOURCE_NAME("sourceName", null),
    JOB_NAME("jobName", null),
    SCAN_STATUS("scanStatus", null),
    /**
     * The constant name differs from its field, and the reflection lookups use the field string
     * "savepointCreatedDate".
     */
    RECOVERY_DATE("savepointCreatedDate", null),
    DETECTION_DATE("detectionDate", null);


    private String field;
    private String subField;

    private RansomwareMonitoringReportDetailFilter(final String field, final String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getSubField() {
        return subField;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Object castValue(final String o) throws NoSuchFieldException {
        Class c;
        // Every constant here passes a null subField, so as declared only the else branch runs.
        if (subField != null) {
            // getDeclaredField sees only fields declared on that exact class, so a field name that
            // is inherited or missing throws NoSuchFieldException to the caller.
            final Class alienClazz = RansomwareMonitoringReportDetail.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                final ParameterizedType stringListType = (ParameterizedType) RansomwareMonitoringReportDetail.class.getDeclaredField(field).getGenericType();
                // This takes the first type argument of the List's generic type.
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = RansomwareMonitoringReportDetail.class.getDeclaredField(field).getType();
        }
        if (Enum.class.isAssignableFrom(c)) {
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other string.
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }
        return o;
    }
}
