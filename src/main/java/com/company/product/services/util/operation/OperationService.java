package com.company.product.services.util.operation;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps the running operations, so that they can be looked up, stopped on shutdown or before a
 * device or repository changes, and so that only one operation at a time runs on an object
 * (registerUnique, by the object's vid, per tenant).
 */
@Service
public class OperationService {

    static final long STOP_POLL_MS = 200L;

    private final Map<String, Operation> operations = new ConcurrentHashMap<>();
    /**
     * Unique operations by tenant and object vid; the value is the operation's uuid.
     */
    private final Map<String, String> uniqueKeys = new ConcurrentHashMap<>();
    private final Map<String, String> uniqueKeysByUuid = new ConcurrentHashMap<>();
    private final Map<String, String> vidsByUuid = new ConcurrentHashMap<>();

    public Operation register(Operation operation) {
        operation.setOperationService(this);
        operations.put(operation.getUuid(), operation);
        return operation;
    }

    /**
     * Registers the operation as the only one on the object.
     *
     * @throws DuplicateOperationException when another operation holds the object
     */
    public synchronized Operation registerUnique(String vid, Operation operation) throws DuplicateOperationException {
        String key = uniqueKey(vid);
        String holder = uniqueKeys.get(key);
        if (holder != null && operations.containsKey(holder)) {
            throw new DuplicateOperationException(Lang.get("services.operation.duplicate", operations.get(holder).getName()));
        }
        register(operation);
        uniqueKeys.put(key, operation.getUuid());
        uniqueKeysByUuid.put(operation.getUuid(), key);
        vidsByUuid.put(operation.getUuid(), vid);
        return operation;
    }

    private static String uniqueKey(String vid) {
        return MultitenancyInfoService.getTenantIdentifier() + "/" + vid;
    }

    public Operation get(String uuid) {
        return uuid == null ? null : operations.get(uuid);
    }

    /**
     * The operation running on the object, or null; typed as the caller expects it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Operation> T getUnique(String vid) {
        String uuid = uniqueKeys.get(uniqueKey(vid));
        return uuid == null ? null : (T) operations.get(uuid);
    }

    public void unregister(Operation operation) {
        if (operation != null) {
            unregister(operation.getUuid());
        }
    }

    public synchronized void unregister(String uuid) {
        if (uuid == null) {
            return;
        }
        operations.remove(uuid);
        vidsByUuid.remove(uuid);
        String key = uniqueKeysByUuid.remove(uuid);
        if (key != null) {
            uniqueKeys.remove(key, uuid);
        }
    }

    /**
     * Asks the running operations to stop (with no types all of them, otherwise those running on
     * objects of the given types) and waits up to waitMs for them to end.
     */
    public StopAllResponse stopAll(long waitMs, HasTypeId... types) {
        List<Operation> stopping = new ArrayList<>();
        for (Operation operation : operations.values()) {
            if (matches(operation, types)) {
                stopping.add(operation);
                operation.stop(Lang.get("services.operation.stopped.all"));
            }
        }

        long deadline = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < deadline && stopping.stream().anyMatch(o -> operations.containsKey(o.getUuid()))) {
            Utils.sleepPeacefully(STOP_POLL_MS);
        }

        List<String> remaining = new ArrayList<>();
        for (Operation operation : stopping) {
            if (operations.containsKey(operation.getUuid())) {
                remaining.add(operation.getName());
            }
        }
        return new StopAllResponse(remaining.isEmpty(), remaining);
    }

    private boolean matches(Operation operation, HasTypeId... types) {
        if (types == null || types.length == 0) {
            return true;
        }
        String vid = vidsByUuid.get(operation.getUuid());
        if (vid == null) {
            return false;
        }
        HasTypeId type = InventoryTypeService.getTypeInfoFromVid(vid).getType();
        return Arrays.asList(types).contains(type);
    }
}
