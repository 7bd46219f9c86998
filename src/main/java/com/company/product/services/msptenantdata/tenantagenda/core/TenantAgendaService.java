package com.company.product.services.msptenantdata.tenantagenda.core;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagementException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Reads and trims the agenda entries collected from the tenants. Removing an entry empties its
 * row (the row loses its tenant) so that a later insert reuses it; only the removal of a tenant
 * deletes its rows.
 */
@Service
public class TenantAgendaService {

    private static final int REMOVE_CHUNK_SIZE = 1000;
    private static final int MAX_REMOVE_ROUNDS = 100;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The stored entry of the tenant with the key of the collected one (type, vid, creation time),
     * among its running or its other entries; null when there is none.
     */
    public TenantAgenda getExist(String tid, TenantAgendaCollectInfo info, boolean running) throws TenantAgendaManagementException {
        try {
            List<TenantAgenda> candidates = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                    "tenant.uuid", tid,
                    "type", info.getType(),
                    "vid", info.getVid());
            for (TenantAgenda agenda : candidates) {
                if (Boolean.TRUE.equals(agenda.getRunning()) == running && info.isSameAs(agenda)) {
                    return agenda;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Empties the tenant's entries whose key is not among those the tenant still has; at most
     * limit entries of the tenant are looked at. Returns how many were emptied.
     */
    public int removeNotExist(Long tenantId, List<TenantAgendaCollectInfo> existing, int limit) throws TenantAgendaManagementException {
        try {
            Set<String> keys = new HashSet<>();
            if (existing != null) {
                for (TenantAgendaCollectInfo info : existing) {
                    keys.add(key(info.getType(), info.getVid()));
                }
            }
            List<TenantAgenda> stored = gr.getMultipleByAttribute(TenantAgenda.class,
                    Restriction.withAlias("tenant").max(Math.max(limit, 1)), "tenant.id", tenantId);
            List<TenantAgenda> removed = new ArrayList<>();
            for (TenantAgenda agenda : stored) {
                if (!keys.contains(key(agenda.getType(), agenda.getVid())) || !stillExists(existing, agenda)) {
                    removed.add(agenda.clear());
                }
            }
            if (!removed.isEmpty()) {
                gr.save(removed);
            }
            return removed.size();
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Empties the count entries of the tenant that were updated longest ago. Returns how many.
     */
    public int removeOldestTenantAgendasWithLimit(Long tenantId, int count) throws TenantAgendaManagementException {
        if (count <= 0) {
            return 0;
        }
        try {
            List<TenantAgenda> oldest = gr.getMultipleByAttribute(TenantAgenda.class,
                    Restriction.asc("lastUpdated").max(count).setAlias("tenant"), "tenant.id", tenantId);
            for (TenantAgenda agenda : oldest) {
                agenda.clear();
            }
            gr.save(oldest);
            return oldest.size();
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Empties the tenant's entries of the ids. Returns how many.
     */
    public int removeTenantAgendasByIdList(Long tenantId, List<Long> ids) throws TenantAgendaManagementException {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        try {
            List<TenantAgenda> agendas = gr.getMultipleByAttribute(TenantAgenda.class, Restriction.withAlias("tenant"),
                    "tenant.id", tenantId, "id", ids);
            for (TenantAgenda agenda : agendas) {
                agenda.clear();
            }
            gr.save(agendas);
            return agendas.size();
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * count rows to insert into: empty rows first, new rows for the rest.
     */
    public List<TenantAgenda> getListEmptyTenantAgendaInsert(int count) throws TenantAgendaManagementException {
        try {
            List<TenantAgenda> result = new ArrayList<>(count);
            if (count <= 0) {
                return result;
            }
            result.addAll(gr.getMultipleByAttribute(TenantAgenda.class, Restriction.asc("id").max(count), "tenant", null));
            while (result.size() < count) {
                result.add(new TenantAgenda());
            }
            return result;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * The number of entries of the tenant, running ones only or all.
     */
    public int countTenantAgendas(String tid, boolean runningOnly) throws TenantAgendaManagementException {
        try {
            return runningOnly
                    ? gr.getInstanceCount(TenantAgenda.class, Restriction.withAlias("tenant"), "tenant.uuid", tid, "running", true)
                    : gr.getInstanceCount(TenantAgenda.class, Restriction.withAlias("tenant"), "tenant.uuid", tid);
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    public int getTotalTenantAgendasByTenant(String tid) throws TenantAgendaManagementException {
        return countTenantAgendas(tid, false);
    }

    /**
     * The number of filled entries of all tenants.
     */
    public int getTotalTenantAgendas() throws TenantAgendaManagementException {
        try {
            int all = gr.getInstanceCount(TenantAgenda.class);
            int empty = gr.getInstanceCount(TenantAgenda.class, null, "tenant", null);
            return all - empty;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * Deletes the rows of a removed tenant in chunks, until a chunk finds none or the rounds run
     * out. Returns how many were deleted.
     */
    public int runRemoveTenantAgendaListUntilDoneByTenant(Long tenantId) throws TenantAgendaManagementException {
        try {
            int total = 0;
            for (int round = 0; round < MAX_REMOVE_ROUNDS; round++) {
                List<TenantAgenda> chunk = gr.getMultipleByAttribute(TenantAgenda.class,
                        Restriction.withAlias("tenant").max(REMOVE_CHUNK_SIZE), "tenant.id", tenantId);
                if (chunk.isEmpty()) {
                    break;
                }
                gr.remove(chunk);
                total += chunk.size();
            }
            return total;
        } catch (Throwable t) {
            throw new TenantAgendaManagementException(t);
        }
    }

    private static String key(TenantAgenda.TYPE type, String vid) {
        return type + "|" + vid;
    }

    private static boolean stillExists(List<TenantAgendaCollectInfo> existing, TenantAgenda agenda) {
        for (TenantAgendaCollectInfo info : existing) {
            if (info.isSameAs(agenda)) {
                return true;
            }
        }
        return false;
    }
}
