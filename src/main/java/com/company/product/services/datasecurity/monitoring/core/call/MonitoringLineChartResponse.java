/*
 * Line-chart result made of parallel lists of Double values, Long values and Joda DateTime points,
 * plus a notEnoughData flag. Setters return this and replace the whole list.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MonitoringLineChartResponse {
    /**
     * Starts as an empty list, so the getters return non-null lists until a setter passes null.
     */
    private List<Double> values = new ArrayList<>(1);
    private List<Long> value1s = new ArrayList<>(1);
    private List<DateTime> dateTimes = new ArrayList<>(1);
    /**
     * Defaults to false until set.
     */
    private boolean notEnoughData;

    public List<Double> getValues() {
        return values;
    }

    public MonitoringLineChartResponse setValues(List<Double> values) {
        this.values = values;
        return this;
    }

    public List<Long> getValue1s() {
        return value1s;
    }

    public MonitoringLineChartResponse setValue1s(List<Long> value1s) {
        this.value1s = value1s;
        return this;
    }

    public List<DateTime> getDateTimes() {
        return dateTimes;
    }

    public MonitoringLineChartResponse setDateTimes(List<DateTime> dateTimes) {
        this.dateTimes = dateTimes;
        return this;
    }

    public boolean isNotEnoughData() {
        return notEnoughData;
    }

    public MonitoringLineChartResponse setNotEnoughData(boolean notEnoughData) {
        this.notEnoughData = notEnoughData;
        return this;
    }

    @Override
    public String toString() {
        // The printed label is MonitoringLineChartDto, not the class name.
        return "MonitoringLineChartDto{" +
                "values=" + values +
                ", value1s=" + value1s +
                ", dateTimes=" + dateTimes +
                ", notEnoughData=" + notEnoughData +
                '}';
    }
}
