/*
 * Spring service that turns a search string into one SQL statement finding VME virtual machines,
 * clouds, clusters and hosts for global search, either protected or unprotected. Both public
 * methods funnel into buildQueryFor, and the replica query comes back as null.
 */
package com.company.product.hypervisors.vme.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmeQueryBuilder implements GlobalSearchHypervisorQueryBuilder {
    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    /**
     * The flag both picks the inherited category constant and goes into each template call, so one
     * code path serves both searches.
     */
    private String buildQueryFor(boolean isProtected, String searchText) {
        final String category = isProtected ? protectedCategory : unProtectedCategory;
        // Only the virtual machine query passes true as the first template argument.
        final List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "vme_VirtualMachines", ApiConstants.VME_TYPE.VME_VM.toString(), ApiConstants.HvType.VME.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "vme_Clouds", ApiConstants.VME_TYPE.VME_CLOUD.toString(), ApiConstants.HvType.VME.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "vme_Clusters", ApiConstants.VME_TYPE.VME_CLUSTER.toString(), ApiConstants.HvType.VME.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "vme_Hosts", ApiConstants.VME_TYPE.VME_HOST.toString(), ApiConstants.HvType.VME.ordinal(), isProtected, searchText)
        );
        // UNION ALL keeps duplicate rows and needs all four queries to share one column layout.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(final String searchText) {
        return null;
    }
}
