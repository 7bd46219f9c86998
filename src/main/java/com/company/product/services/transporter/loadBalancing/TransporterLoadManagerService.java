package com.company.product.services.transporter.loadBalancing;

import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps, in memory, the load that jobs and sessions take on transporters. A transporter runs at
 * most its load factor units at once (plus its additional load factor for recovery work); a
 * request that does not fit waits until load is given back, requests of jobs with a higher
 * priority (a lower number) first, then in the order they started waiting. A transporter without
 * a load factor is not limited. When a tenant is disabled or removed, the waits of its requests
 * end (CANCELLED) and the load they hold is given back; all of them when the master tenant is.
 */
@Service
public class TransporterLoadManagerService implements TenantLifecycleAware {

    private static final long POLL_MILLIS = 1000;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    private final Object monitor = new Object();

    private final AtomicLong nextRequestId = new AtomicLong(1);

    private final AtomicLong nextWaitSequence = new AtomicLong(1);

    /**
     * Every known load request by id, registered, waiting or holding load.
     */
    private final Map<Long, LoadRequest> requests = new LinkedHashMap<>();

    private static class LoadRequest {
        final long id;
        final Long jobId;
        Integer priority;
        final RequestDescription description;
        Map<Long, LoadDetailsRequestHolder> waitingFor;
        long waitSequence;
        Map<Long, LoadDetailsHolder> allocated;
        boolean cancelled;
        final String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();

        LoadRequest(long id, Long jobId, Integer priority, RequestDescription description) {
            this.id = id;
            this.jobId = jobId;
            this.priority = priority;
            this.description = description;
        }

        boolean isWaiting() {
            return waitingFor != null;
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        releaseTenant(request);
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        releaseTenant(request);
    }

    private void releaseTenant(TenantLifecycleRequest lifecycleRequest) {
        synchronized (monitor) {
            requests.values().removeIf(r -> {
                if (!lifecycleRequest.isMasterTenant() && !lifecycleRequest.getTid().equals(r.tid)) {
                    return false;
                }
                if (r.isWaiting()) {
                    // the waiting thread ends with CANCELLED; the end of its job unregisters it
                    r.cancelled = true;
                    return false;
                }
                return true;
            });
            monitor.notifyAll();
        }
    }

    /**
     * Registers one load request per description for the job run.
     */
    public List<LoadResult> register(Job job, List<RequestDescription> descriptions) {
        Integer priority = job.getJobOptions() == null ? null : job.getJobOptions().getJobPriority();
        List<LoadResult> results = new ArrayList<>(descriptions.size());
        synchronized (monitor) {
            for (RequestDescription description : descriptions) {
                LoadRequest request = new LoadRequest(nextRequestId.getAndIncrement(), job.getId(), priority, description);
                requests.put(request.id, request);
                results.add(new LoadResult(request.id, description));
            }
        }
        return results;
    }

    /**
     * Drops every request of the job and gives back the load they hold.
     */
    public void unregister(Job job) {
        synchronized (monitor) {
            requests.values().removeIf(r -> job.getId().equals(r.jobId));
            monitor.notifyAll();
        }
    }

    /**
     * Takes the load of a registered request (a job's) or of a new one (requestId null), waiting
     * for it as long as the timeout (null: no timeout) and the stop listener allow. With
     * returnImmediatelyIfBlocked a request that does not fit at once ends as WAITING.
     */
    public AssignTransporterLoadResponse assign(Long requestId, RequestDescription description,
            Map<Long, LoadDetailsRequestHolder> requestedLoad, Integer waitingTimeoutSeconds, StopListener stopListener,
            boolean useAdditionalLoadFactor, boolean returnImmediatelyIfBlocked, ExecuteClosure3 beforeWaitStartCallback)
            throws InterruptedException {
        LoadRequest request;
        synchronized (monitor) {
            request = requestId == null ? null : requests.get(requestId);
            if (requestId != null && request == null) {
                return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.REQUEST_EXPIRED, null, requestId);
            }
            if (request == null) {
                request = new LoadRequest(nextRequestId.getAndIncrement(), null, null, description);
                requests.put(request.id, request);
            }
            request.cancelled = false;
            request.waitingFor = requestedLoad;
            request.waitSequence = nextWaitSequence.getAndIncrement();
        }

        long deadline = waitingTimeoutSeconds == null ? Long.MAX_VALUE
                : System.currentTimeMillis() + waitingTimeoutSeconds * 1000L;
        boolean waitStarted = false;
        try {
            while (true) {
                Map<Long, Integer> capacities = readCapacities(requestedLoad.keySet(), useAdditionalLoadFactor);
                synchronized (monitor) {
                    if (!requests.containsKey(request.id)) {
                        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.REQUEST_EXPIRED, null, request.id);
                    }
                    if (request.cancelled) {
                        request.waitingFor = null;
                        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.CANCELLED, null, request.id);
                    }
                    if (stopListener != null && stopListener.isStopped()) {
                        request.waitingFor = null;
                        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.STOPPED, null, request.id);
                    }
                    if (fits(request, capacities) && isFirstInLine(request)) {
                        Map<Long, LoadDetailsHolder> allocated = new HashMap<>();
                        for (Map.Entry<Long, LoadDetailsRequestHolder> entry : requestedLoad.entrySet()) {
                            allocated.put(entry.getKey(), new LoadDetailsHolder(entry.getValue().getLoad()));
                        }
                        request.allocated = allocated;
                        request.waitingFor = null;
                        monitor.notifyAll();
                        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.SATISFIED, allocated, request.id);
                    }
                    if (returnImmediatelyIfBlocked) {
                        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.WAITING, null, request.id);
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        request.waitingFor = null;
                        return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.TIMED_OUT, null, request.id);
                    }
                }
                if (!waitStarted) {
                    waitStarted = true;
                    if (beforeWaitStartCallback != null) {
                        beforeWaitStartCallback.execute();
                    }
                }
                synchronized (monitor) {
                    monitor.wait(Math.max(1, Math.min(POLL_MILLIS, deadline - System.currentTimeMillis())));
                }
            }
        } catch (InterruptedException e) {
            synchronized (monitor) {
                request.waitingFor = null;
            }
            throw e;
        }
    }

    /**
     * Gives back the load that the request holds. A request not tied to a job is forgotten.
     */
    public void release(Long requestId) {
        synchronized (monitor) {
            LoadRequest request = requests.get(requestId);
            if (request != null) {
                request.allocated = null;
                if (request.jobId == null) {
                    requests.remove(requestId);
                }
                monitor.notifyAll();
            }
        }
    }

    /**
     * Ends the wait of the request; it returns CANCELLED.
     */
    public void cancelWaiting(Long requestId) {
        synchronized (monitor) {
            LoadRequest request = requests.get(requestId);
            if (request != null && request.isWaiting()) {
                request.cancelled = true;
                monitor.notifyAll();
            }
        }
    }

    /**
     * Ends the waits of the job's requests, of those for the given items only when ids are given.
     */
    public void cancelAllWaiting(Job job, Collection<Long> itemIds) {
        synchronized (monitor) {
            for (LoadRequest request : requests.values()) {
                if (job.getId().equals(request.jobId) && request.isWaiting()
                        && (itemIds == null || (request.description != null && itemIds.contains(request.description.getItemId())))) {
                    request.cancelled = true;
                }
            }
            monitor.notifyAll();
        }
    }

    public void updateJobPriorityToTransporterLoadRequest(Long jobId, Integer priority) {
        synchronized (monitor) {
            for (LoadRequest request : requests.values()) {
                if (jobId.equals(request.jobId)) {
                    request.priority = priority;
                }
            }
            monitor.notifyAll();
        }
    }

    /**
     * The ids of the jobs that hold load on the transporter.
     */
    public List<Long> getAssignedJobs(TransporterHost th) {
        synchronized (monitor) {
            return requests.values().stream()
                    .filter(r -> r.jobId != null && r.allocated != null && r.allocated.containsKey(th.getId()))
                    .map(r -> r.jobId)
                    .distinct()
                    .collect(Collectors.toList());
        }
    }

    public TransporterLoad getSummary(TransporterHost th) {
        TransporterDetailedLoad taken = getLoad(th.getId(), false);
        TransporterDetailedLoad pending = getLoad(th.getId(), true);
        Integer loadFactor = th.getLoadFactor();
        return new TransporterLoad(taken.getTotalLoad(), pending.getTotalLoad(), loadFactor == null ? Integer.MAX_VALUE : loadFactor);
    }

    /**
     * The load taken on the transporter, or with pending the load waited for.
     */
    public TransporterDetailedLoad getLoad(Long transporterId, boolean pending) {
        TransporterDetailedLoad load = new TransporterDetailedLoad(transporterId);
        synchronized (monitor) {
            for (LoadRequest request : requests.values()) {
                if (pending) {
                    if (request.waitingFor != null && request.waitingFor.containsKey(transporterId)) {
                        request.waitingFor.get(transporterId).getLoad().forEach(load::add);
                    }
                } else if (request.allocated != null && request.allocated.containsKey(transporterId)) {
                    request.allocated.get(transporterId).getLoad().forEach(load::add);
                }
            }
        }
        return load;
    }

    private boolean fits(LoadRequest request, Map<Long, Integer> capacities) {
        if (capacities == null) {
            return false;
        }
        for (Map.Entry<Long, LoadDetailsRequestHolder> entry : request.waitingFor.entrySet()) {
            int taken = getLoad(entry.getKey(), false).getTotalLoad();
            Integer capacity = capacities.get(entry.getKey());
            if (capacity != null && taken + entry.getValue().getTotalLoad() > capacity) {
                return false;
            }
        }
        return true;
    }

    /**
     * No other request waits for one of the same transporters with a higher priority, or the same
     * priority and a longer wait.
     */
    private boolean isFirstInLine(LoadRequest request) {
        for (LoadRequest other : requests.values()) {
            if (other == request || !other.isWaiting() || other.cancelled) {
                continue;
            }
            boolean shares = other.waitingFor.keySet().stream().anyMatch(request.waitingFor::containsKey);
            if (shares && compare(other, request) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int compare(LoadRequest a, LoadRequest b) {
        int pa = a.priority == null ? Integer.MAX_VALUE : a.priority;
        int pb = b.priority == null ? Integer.MAX_VALUE : b.priority;
        return pa != pb ? Integer.compare(pa, pb) : Long.compare(a.waitSequence, b.waitSequence);
    }

    /**
     * The capacity of each transporter; absent for a transporter without a load factor. Null when
     * the transporters cannot be read.
     */
    private Map<Long, Integer> readCapacities(Collection<Long> transporterIds, boolean useAdditionalLoadFactor) {
        Map<Long, Integer> capacities = new HashMap<>();
        try {
            gr.read(() -> {
                for (Long id : transporterIds) {
                    TransporterHost th = gr.get(TransporterHost.class, id);
                    if (th != null && th.getLoadFactor() != null) {
                        int additional = useAdditionalLoadFactor && th.getAdditionalLoadFactor() != null ? th.getAdditionalLoadFactor() : 0;
                        capacities.put(id, th.getLoadFactor() + additional);
                    }
                }
            });
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
        return capacities;
    }
}
