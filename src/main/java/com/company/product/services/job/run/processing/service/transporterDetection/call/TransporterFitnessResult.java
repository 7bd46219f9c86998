package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.Serializable;

/**
 * One probe result: the transporter, how fit it is for the probed address and the address it
 * checked. A lower fitness value is better, so results sort best first.
 */
public class TransporterFitnessResult implements Comparable<TransporterFitnessResult>, Serializable {
    private final TransporterHost transporterHost;
    private final float fitnessValue;
    private final String ipChecked;

    public TransporterFitnessResult(TransporterHost transporterHost, float fitnessValue, String ipChecked) {
        this.transporterHost = transporterHost;
        this.fitnessValue = fitnessValue;
        this.ipChecked = ipChecked;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public float getFitnessValue() {
        return fitnessValue;
    }

    public String getIpChecked() {
        return ipChecked;
    }

    @Override
    public int compareTo(TransporterFitnessResult other) {
        return Float.compare(fitnessValue, other.fitnessValue);
    }

    @Override
    public String toString() {
        return String.format("%s [%s, %s]", transporterHost.getName(), ipChecked, fitnessValue);
    }
}
