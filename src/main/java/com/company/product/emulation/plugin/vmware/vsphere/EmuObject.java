package com.company.product.emulation.plugin.vmware.vsphere;

import com.vmware.vim25.ManagedObjectReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One inventory object, typed by its managed-object type (VirtualMachine, Folder, Task,
 * Datacenter, …). Property bags hold plain values and reference-valued edges (e.g.
 * {@code vm}, {@code childEntity}). Null values are never stored, so absent property
 * names return {@code null}.
 */
public final class EmuObject {

    private final ManagedObjectReference mor;
    private final Map<String, Object> props = new ConcurrentHashMap<>();

    public EmuObject(String type, String value) {
        this.mor = new ManagedObjectReference();
        this.mor.setType(type);
        this.mor.setValue(value);
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public String getType() {
        return mor.getType();
    }

    /**
     * ConcurrentHashMap rejects null values, so null is skipped. Setting null leaves an earlier
     * value in place.
     */
    public EmuObject set(String name, Object value) {
        if (value != null) {
            props.put(name, value);
        }
        return this;
    }

    public Object get(String name) {
        return props.get(name);
    }

    public boolean has(String name) {
        return props.containsKey(name);
    }

    /**
     * The live map, so writes through it bypass the null check in set.
     */
    public Map<String, Object> properties() {
        return props;
    }
}
