/*
 * Mutable holder for one monitoring sample: an id, a collection time, an aggregate counter and
 * flag, a double value, two long values and an availability flag, all boxed so that null can mean
 * "not set", with setters that return the instance so calls can be chained.
 */
package com.company.product.services.datasecurity.monitoring.core.model;

import org.joda.time.DateTime;

public class MonitoringCollectedDataDto {

    private Long id;
    private Integer aggregateCounter;
    private DateTime collectedDate;
    private Boolean aggregated;
    private Double value;
    private Long value1;
    private Long value2;
    private Boolean available;

    public Long getId() {
        return id;
    }

    /**
     * Returns this rather than void, so a sample can be built in one expression such as new
     * MonitoringCollectedDataDto().setId(1L).setValue(0.5); the same holds for every setter below.
     */
    public MonitoringCollectedDataDto setId(final Long id) {
        this.id = id;
        return this;
    }

    public Integer getAggregateCounter() {
        return aggregateCounter;
    }

    public MonitoringCollectedDataDto setAggregateCounter(final Integer aggregateCounter) {
        this.aggregateCounter = aggregateCounter;
        return this;
    }

    public DateTime getCollectedDate() {
        return collectedDate;
    }

    public MonitoringCollectedDataDto setCollectedDate(final DateTime collectedDate) {
        this.collectedDate = collectedDate;
        return this;
    }

    public Boolean getAggregated() {
        return aggregated;
    }

    public MonitoringCollectedDataDto setAggregated(final Boolean aggregated) {
        this.aggregated = aggregated;
        return this;
    }

    public Double getValue() {
        return value;
    }

    public MonitoringCollectedDataDto setValue(final Double value) {
        this.value = value;
        return this;
    }

    public Long getValue1() {
        return value1;
    }

    public MonitoringCollectedDataDto setValue1(final Long value1) {
        this.value1 = value1;
        return this;
    }

    public Long getValue2() {
        return value2;
    }

    public MonitoringCollectedDataDto setValue2(final Long value2) {
        this.value2 = value2;
        return this;
    }

    /**
     * Returns the boxed Boolean, which stays null until setAvailable is called, so using it
     * directly in an if condition throws a NullPointerException when it is unset.
     */
    public Boolean isAvailable() {
        return available;
    }

    public MonitoringCollectedDataDto setAvailable(final Boolean available) {
        this.available = available;
        return this;
    }
}
