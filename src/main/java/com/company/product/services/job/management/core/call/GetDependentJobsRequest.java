package com.company.product.services.job.management.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Which jobs depend on items: those referring to any of the vids as a source, a target or either.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetDependentJobsRequest {

    private List<String> vidList;
    private Job.FILTER_TYPE filter;
    private Job.TYPE filterJobType;
    private Job excludeJob;
    private boolean excludeScheduleInfo;

    public GetDependentJobsRequest setVidList(List<String> vidList) {
        this.vidList = vidList;
        return this;
    }

    public GetDependentJobsRequest setVidList(String[] vids) {
        return setVidList(new ArrayList<>(Arrays.asList(vids)));
    }

    /**
     * Asks about the items: their vids become the vid list.
     */
    public GetDependentJobsRequest setItemList(List<? extends Identifiable> items) {
        this.vidList = new ArrayList<>(Arrays.asList(InventoryTypeService.toVidArray(items)));
        return this;
    }

    public static GetDependentJobsRequest create(Identifiable item, Job.FILTER_TYPE filter) {
        return create(InventoryTypeService.toVid(item), filter);
    }

    public static GetDependentJobsRequest create(String vid, Job.FILTER_TYPE filter) {
        return create(Collections.singletonList(vid), filter);
    }

    public static GetDependentJobsRequest create(String[] vids, Job.FILTER_TYPE filter) {
        return create(Arrays.asList(vids), filter);
    }

    public static GetDependentJobsRequest create(Collection<String> vids, Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest().setVidList(new ArrayList<>(vids)).setFilter(filter);
    }
}
