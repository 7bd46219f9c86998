package com.company.product.services.transporter.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;

/**
 * The load taken (or waited for) on one transporter, in units per load type.
 */
@Getter
public class TransporterDetailedLoad {
    private final Long transporterId;
    private final Map<TransporterHost.LOAD_TYPE, Integer> load = new EnumMap<>(TransporterHost.LOAD_TYPE.class);

    public TransporterDetailedLoad(Long transporterId) {
        this.transporterId = transporterId;
    }

    public void add(TransporterHost.LOAD_TYPE type, int units) {
        load.merge(type, units, Integer::sum);
    }

    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        return load.getOrDefault(type, 0);
    }

    public int getTotalLoad() {
        return load.values().stream().mapToInt(Integer::intValue).sum();
    }
}
