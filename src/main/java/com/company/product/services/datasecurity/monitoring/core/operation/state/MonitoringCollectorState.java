/*
 * State that a collector carries between runs; closeable, so the manager can close it when
 * monitoring stops.
 */
package com.company.product.services.datasecurity.monitoring.core.operation.state;

public interface MonitoringCollectorState extends AutoCloseable {
}
