package com.company.product.api.plugin.features.transporter.model;

/**
 * Whether a probed host can be reached from a transporter, at which address, and how well suited
 * the transporter is to serve it (higher is better; null when not measured).
 */
public interface AvailabilityInfo {

	boolean isAvailable();

	String getAddress();

	Float getFitness();
}
