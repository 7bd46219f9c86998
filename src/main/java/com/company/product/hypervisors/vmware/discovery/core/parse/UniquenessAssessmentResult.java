package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.vmware.vim25.mo.Datacenter;

import java.util.List;
import java.util.Map;

/**
 * What the uniqueness check of a vCenter or ESXi host found: whether it is already in the
 * inventory (under this discovery item or another one), the datacenters it has (as the server
 * reports them), and the standalone
 * ESXi hosts of the inventory that it now manages and that are to be merged into it.
 */
public class UniquenessAssessmentResult {

    public enum RESULT {
        /** No known vCenter or host matches. */
        NOTHING_FOUND,
        /** The match belongs to the assessed discovery item. */
        MATCH_FOUND,
        /** The match belongs to another discovery item. */
        DUPLICATE_FOUND
    }

    private final RESULT result;
    /**
     * The other discovery item holding the match; set only with DUPLICATE_FOUND.
     */
    private final VmwareDiscoveryItem existingDi;
    private final List<Datacenter> datacenters;
    /**
     * Standalone hosts to merge, by the MOR id they have under the vCenter.
     */
    private final Map<String, EsxMergeInfo> standaloneEsxToMergeMap;

    public UniquenessAssessmentResult(RESULT result, VmwareDiscoveryItem existingDi, List<Datacenter> datacenters,
            Map<String, EsxMergeInfo> standaloneEsxToMergeMap) {
        this.result = result;
        this.existingDi = existingDi;
        this.datacenters = datacenters;
        this.standaloneEsxToMergeMap = standaloneEsxToMergeMap;
    }

    public RESULT getResult() {
        return result;
    }

    public VmwareDiscoveryItem getExistingDi() {
        return existingDi;
    }

    public List<Datacenter> getDatacenters() {
        return datacenters;
    }

    public Map<String, EsxMergeInfo> getStandaloneEsxToMergeMap() {
        return standaloneEsxToMergeMap;
    }
}
