package com.company.product.hypervisors.vme.discovery.core.parse;

import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Detects VME uniqueness based on list of zones exposed to the currently authenticated user
 */
@Component
public class VmeUniquenessDetector {

    @Autowired
    private VmeDiscoveryDao dao;

    @Autowired
    private GenericResolver gr;

    /**
     * Detects uniqueness of given {@link VmeDiscoveryItem} by the current user
     * identifier (zone list)
     *
     * @param service RPC service
     * @param di      discovery item
     * @return uniqueness assessment result
     * @throws Exception derived exception from {@link VmeService}
     */
    public VmeUniquenessAssessmentResult assess(final VmeService service, final VmeDiscoveryItem di)
        throws Exception {

        // RPC
        final List<ZoneDto> zones = service.listZones().getZones();

        //
        // no zones visible to the current user,
        // therefore nothing to match against
        //

        if (zones == null || zones.isEmpty()) {
            // An empty or null zone list returns before any database lookup.
            return new VmeUniquenessAssessmentResult(VmeUniquenessAssessmentResult.RESULT.NOTHING_FOUND, null);
        }

        //
        // getting target list
        //

        final List<String> uuids = new ArrayList<>(zones.size());
        for(ZoneDto z : zones) {
            // Same key rule as the cloud services: the zone uuid, or else the numeric id as text
            // (a zone with no uuid and id 42 is keyed "42"). If this diverges from
            // CloudService.discover, stored clouds are never found here.
            uuids.add(z.getUuid() != null ? z.getUuid() : String.valueOf(z.getId()));
        }

        // The lookup runs inside a resolver closure; execute is generic, hence the unchecked casts
        // to T.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {

                // Holds the last cloud owner that differs from the assessed item. If several other
                // items match, only the last one iterated is reported.
                VmeDiscoveryItem alienItem = null;
                for (VmeCloud cloud : dao.findCloudsByUuids(uuids)) {

                    VmeDiscoveryItem item = cloud.getDiscoveryItem();
                    // Clouds with no owner neither match nor count as duplicates.
                    if (item == null) {
                        continue;
                    }

                    // exact match can be in database
                    if (item.getId().equals(di.getId())) {
                        // A match with the assessed item wins over any duplicate, even one seen
                        // earlier in the loop.
                        return (T) new VmeUniquenessAssessmentResult(VmeUniquenessAssessmentResult.RESULT.MATCH_FOUND, null);
                    }

                    alienItem = item;
                }

                return alienItem != null ?
                       (T) new VmeUniquenessAssessmentResult(VmeUniquenessAssessmentResult.RESULT.DUPLICATE_FOUND, alienItem) :
                       (T) new VmeUniquenessAssessmentResult(VmeUniquenessAssessmentResult.RESULT.NOTHING_FOUND, null);
            }
        });
    }

}
