/*
 * Radial bar chart result with a Double value, two descriptions and an availability flag. Setters
 * return this for chaining.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

public class RadialBarChartResponse {
    private Double value;
    private String description;
    private String description1;
    /**
     * Boxed Boolean, so it can be null, and isAvailable then returns null; unboxing that result
     * into a boolean would throw.
     */
    private Boolean available;

    public Double getValue() {
        return value;
    }

    public RadialBarChartResponse setValue(Double value) {
        this.value = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RadialBarChartResponse setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription1() {
        return description1;
    }

    public RadialBarChartResponse setDescription1(String description1) {
        this.description1 = description1;
        return this;
    }

    public Boolean isAvailable() {
        return available;
    }

    public RadialBarChartResponse setAvailable(Boolean available) {
        this.available = available;
        return this;
    }

    @Override
    public String toString() {
        // Wraps the descriptions and available in single quotes; nulls print as the text null.
        return "RadialBarChartDto{" +
                "value=" + value +
                ", description='" + description + '\'' +
                ", description1='" + description1 + '\'' +
                ", available='" + available + '\'' +
                '}';
    }
}
