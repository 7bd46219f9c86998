package com.company.product.services.transporter.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;

/**
 * The load requested from one transporter, in units per load type.
 */
@Getter
public class LoadDetailsRequestHolder {
    private final Map<TransporterHost.LOAD_TYPE, Integer> load = new EnumMap<>(TransporterHost.LOAD_TYPE.class);

    public LoadDetailsRequestHolder() {
    }

    public LoadDetailsRequestHolder(Map<TransporterHost.LOAD_TYPE, Integer> load) {
        this.load.putAll(load);
    }

    public LoadDetailsRequestHolder setLoadFor(TransporterHost.LOAD_TYPE type, Integer units) {
        load.put(type, units);
        return this;
    }

    /**
     * The units requested for the type, 0 when none.
     */
    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        Integer units = load.get(type);
        return units == null ? 0 : units;
    }

    public int getTotalLoad() {
        return load.values().stream().mapToInt(Integer::intValue).sum();
    }
}
