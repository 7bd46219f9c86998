package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;

/**
 * The load allocated on one transporter, in units per load type.
 */
@Getter
public class LoadDetailsHolder {
    private final Map<TransporterHost.LOAD_TYPE, Integer> load;

    public LoadDetailsHolder(Map<TransporterHost.LOAD_TYPE, Integer> load) {
        this.load = new EnumMap<>(TransporterHost.LOAD_TYPE.class);
        if (load != null) {
            this.load.putAll(load);
        }
    }

    public boolean hasLoadFor(TransporterHost.LOAD_TYPE type) {
        return load.containsKey(type);
    }

    /**
     * The units allocated for the type, 0 when none.
     */
    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        return load.getOrDefault(type, 0);
    }

    public int getTotalLoad() {
        return load.values().stream().mapToInt(Integer::intValue).sum();
    }

    @Override
    public String toString() {
        return load.toString();
    }
}
