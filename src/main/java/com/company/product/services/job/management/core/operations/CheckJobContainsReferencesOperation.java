package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Finds whether a job refers to an item: as a source, as a target, or (with schedule info) as the
 * job that triggers it. The references are the vids the job keeps, compared with the request's vid;
 * a request callback may find a reference in them that the comparison misses.
 */
@Component
public class CheckJobContainsReferencesOperation extends AbstractJobManagementOperation {

    public CheckJobContainsReferencesResponse run(CheckJobContainsReferencesRequest request) throws JobServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) check(request);
                }
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private CheckJobContainsReferencesResponse check(CheckJobContainsReferencesRequest request) throws Exception {
        Job job = gr.reattach(request.getJob());
        Job.FILTER_TYPE filter = request.getFilter() == null ? Job.FILTER_TYPE.ALL : request.getFilter();
        boolean current = Boolean.TRUE.equals(request.getIncludeCurrentInfo());
        Set<String> vids = new LinkedHashSet<>();

        List<SourceObject> sourceObjects = new ArrayList<>(job.getObjects());
        List<SourceContainer> containers = new ArrayList<>(job.getContainers());
        for (SiteRecoveryAction action : job.getActions()) {
            sourceObjects.addAll(action.getObjects());
            containers.addAll(action.getContainers());
        }
        List<SourceObject> withChildren = new ArrayList<>();
        for (SourceObject sourceObject : sourceObjects) {
            withChildren.add(sourceObject);
            withChildren.addAll(sourceObject.getChildren());
        }

        if (filter != Job.FILTER_TYPE.TARGETS) {
            withChildren.forEach(so -> add(vids, so.getSourceVid()));
            containers.forEach(container -> add(vids, container.getSourceVid()));
        }
        if (filter != Job.FILTER_TYPE.SOURCES) {
            for (SourceObject so : withChildren) {
                add(vids, so.getTargetVid());
                add(vids, so.getTargetStorageVid());
                add(vids, so.getTargetLuVid());
                add(vids, so.getTargetPoolVid());
                add(vids, so.getTargetVmFolderVid());
                add(vids, so.getSavepointVid());
                if (current) {
                    add(vids, so.getTargetLuCurrentVid());
                    add(vids, so.getTargetStorageCurrentVid());
                }
            }
            for (SourceContainer container : containers) {
                if (container.getTargetVid() != null) {
                    container.getTargetVid().forEach(vid -> add(vids, vid));
                }
                add(vids, container.getTargetStorageVid());
            }
        }
        if (Boolean.TRUE.equals(request.getIncludeScheduleInfo())) {
            for (JobScheduleProperties schedule : job.getJobSchedules()) {
                add(vids, schedule.getTriggerItem());
            }
        }

        ExecuteClosure2<Collection<String>> callback = request.getCallback();
        List<String> locations = new ArrayList<>();
        for (String vid : vids) {
            for (String part : vid.split(",")) {
                if (part.equals(request.getVid())) {
                    locations.add(vid);
                }
            }
        }
        boolean contains = !locations.isEmpty();
        if (!contains && callback != null) {
            contains = Boolean.TRUE.equals(callback.execute(vids));
            if (contains) {
                locations.addAll(vids);
            }
        }
        return new CheckJobContainsReferencesResponse().setContainsReferences(contains).setLocations(locations);
    }

    private static void add(Set<String> vids, String vid) {
        if (vid != null && !vid.isEmpty()) {
            vids.add(vid);
        }
    }
}
