package com.company.product.services.integration;

import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The beans that implement one integration type, by the key each one serves. A bean whose key
 * no rule gives is served only through {@link #getIntegrations()}; a default bean serves every
 * key that no other bean has.
 */
public class IntegrationHolder<T> {

    private final Map<Enum, T> integrationsByKey;
    private final Map<String, T> integrationsByKeyName = new LinkedHashMap<>();
    private final List<T> integrations;
    private final T defaultIntegration;

    IntegrationHolder(Map<Enum, T> integrationsByKey, List<T> integrations, T defaultIntegration) {
        this.integrationsByKey = Collections.unmodifiableMap(new LinkedHashMap<>(integrationsByKey));
        integrationsByKey.forEach((key, integration) -> integrationsByKeyName.putIfAbsent(key.name(), integration));
        this.integrations = Collections.unmodifiableList(integrations);
        this.defaultIntegration = defaultIntegration;
    }

    /**
     * The integration of the key, else the default one, else null. A key of another enum with the
     * same constant name (an API copy of the enum) finds the same integration.
     */
    public T get(Enum<?> key) {
        T integration = null;
        if (key != null) {
            integration = integrationsByKey.get(key);
            if (integration == null) {
                integration = integrationsByKeyName.get(key.name());
            }
        }
        return integration != null ? integration : defaultIntegration;
    }

    public boolean exists(Enum<?> key) {
        return get(key) != null;
    }

    /**
     * The integration of the hypervisor type that the vid's type belongs to.
     */
    public T getByVid(String vid) {
        return get(InventoryTypeService.getTypeInfoFromVid(vid).getHvType());
    }

    /**
     * Every bean of the type, keyed or not, in the order of the application context.
     */
    public Collection<T> getIntegrations() {
        return integrations;
    }

    /**
     * The keys that a bean serves by its own, without the default.
     */
    public Set<Enum> getIntegrationKeys() {
        return integrationsByKey.keySet();
    }
}
