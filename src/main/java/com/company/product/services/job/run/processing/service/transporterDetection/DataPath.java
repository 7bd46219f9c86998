package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A route from a source transporter to a target transporter. The cost is the sum of the fitness
 * values along the route; paths sort by ascending cost, so the cheapest comes first.
 */
public class DataPath implements Comparable<DataPath> {
    private final TransporterHost source;
    private final TransporterHost target;
    private final float cost;

    public DataPath(TransporterHost source, TransporterHost target, float cost) {
        this.source = source;
        this.target = target;
        this.cost = cost;
    }

    public TransporterHost getSource() {
        return source;
    }

    public TransporterHost getTarget() {
        return target;
    }

    public float getCost() {
        return cost;
    }

    @Override
    public int compareTo(DataPath other) {
        return Float.compare(cost, other.cost);
    }

    @Override
    public String toString() {
        return String.format("%s -> %s (cost %s)", source.getName(), target.getName(), cost);
    }
}
