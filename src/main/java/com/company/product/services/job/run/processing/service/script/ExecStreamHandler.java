package com.company.product.services.job.run.processing.service.script;

import com.company.product.services.util.logging.Alerter;

import org.apache.commons.exec.LogOutputStream;

/**
 * Writes each line that a local process prints to the dump log.
 */
public class ExecStreamHandler extends LogOutputStream {
	private final Alerter alerter;

	public ExecStreamHandler(Alerter alerter) {
		this.alerter = alerter;
	}

	@Override
	protected void processLine(String line, int logLevel) {
		alerter.l7info("services.job.local.process.output", line);
	}
}
