/*
 * Checked exception declared by every MonitoringReportServiceIntegration method; each constructor
 * passes its arguments straight to the matching Exception constructor.
 */
package com.company.product.services.datasecurity.report.core.integration;

public class MonitoringReportServiceIntegrationException extends Exception {

	public MonitoringReportServiceIntegrationException() {
	}

	public MonitoringReportServiceIntegrationException(String message) {
		super(message);
	}

	public MonitoringReportServiceIntegrationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MonitoringReportServiceIntegrationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Makes Exception's protected four-argument constructor public, so a caller can turn off
	 * suppression or stack-trace capture.
	 */
	public MonitoringReportServiceIntegrationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
