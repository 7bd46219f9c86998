/*
 * Holds a backup's uuid and its plugin backup objects in a uuid-keyed map that serves all reads
 * and changes. The list is the non-transient copy, while the map is transient.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackupEmulatorMetadata {

    private String                                           uuid;
    private List<AbstractPluginBackupObject>                 objects;
    /**
     * Transient, so it is not restored from serialized data; call index() after loading to rebuild
     * it from objects.
     */
    private transient Map<String, AbstractPluginBackupObject> index;

    public BackupEmulatorMetadata(String uuid, List<AbstractPluginBackupObject> objects) {
        this.uuid = uuid;
        this.objects = objects == null ? new ArrayList<AbstractPluginBackupObject>() : new ArrayList<>(objects);
        index();
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Objects that are null or have a null uuid are skipped, and a later object with the same uuid
     * replaces an earlier one.
     */
    public final void index() {
        Map<String, AbstractPluginBackupObject> rebuilt = new ConcurrentHashMap<>();
        if (objects != null) {
            for (AbstractPluginBackupObject pbo : objects) {
                if (pbo == null || pbo.getUuid() == null) {
                    continue;
                }

                rebuilt.put(pbo.getUuid(), pbo);
            }
        }
        index = rebuilt;
    }

    /**
     * Copies the map back into objects, which otherwise still holds the list from construction or
     * the last load; call it before serializing.
     */
    public void prepareForDump() {
        objects = new ArrayList<>(index.values());
    }


    public List<AbstractPluginBackupObject> getObjects() {
        return new ArrayList<>(index.values());
    }

    public void addOrUpdateObject(AbstractPluginBackupObject pbo) {
        // ConcurrentHashMap rejects null keys, so an object with a null uuid throws
        // NullPointerException here.
        index.put(pbo.getUuid(), pbo);
    }

    public void deleteObject(String uuid) {
        index.remove(uuid);
    }

    public Map<String, AbstractPluginBackupObject> getMap() {
        return Collections.unmodifiableMap(index);
    }

}
