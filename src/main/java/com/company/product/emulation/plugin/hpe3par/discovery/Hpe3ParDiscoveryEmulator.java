/*
 * Emulates an HPE 3PAR discovery refresh: the item is marked UPDATING, reattached, given one
 * synthetic volume, then set to OK, with service exceptions rethrown unchecked. The volume is
 * found by a uuid built from the item id, so repeated refreshes reuse it instead of adding more.
 */
package com.company.product.emulation.plugin.hpe3par.discovery;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParDiscoveryItemService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Hpe3ParDiscoveryEmulator {

    @Autowired
    private Hpe3ParDiscoveryItemService hpe3ParDiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    /**
     * Emulates a discovery refresh for a HPE 3PAR discovery item ({@link StateInfo.STATUS#UPDATING} then
     * {@link Stateful.STATE#OK}). One synthetic volume is ensured for the discovery item.
     *
     * @param item
     * @return refreshed item
     * @throws RuntimeException wrapping any Hpe3ParDiscoveryItemServiceException
     */
    public Hpe3ParDiscoveryItem emulateRefresh(Hpe3ParDiscoveryItem item)
    {
        Hpe3ParDiscoveryItem result;
        try
        {
            hpe3ParDiscoveryItemService.setStatus(item, StateInfo.STATUS.UPDATING);

            // The volume below is linked to this reattached instance, not to the caller's copy.
            Hpe3ParDiscoveryItem current = gr.reattach(item);
            findOrCreateVolume(current);

            result = hpe3ParDiscoveryItemService.setState(current, Stateful.STATE.OK);
        }
        catch (Hpe3ParDiscoveryItemServiceException ex)
        {
            throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Ensures one deterministic {@link Hpe3ParVolume} exists for the supplied discovery item.
     *
     * @param item
     * @return persisted volume
     */
    private Hpe3ParVolume findOrCreateVolume(Hpe3ParDiscoveryItem item)
    {
        // The uuid depends only on the item id (id 7 gives "emu-3par-vol-uuid-7"), so the lookup
        // below finds the same volume on every refresh of that item.
        String uuid = "emu-3par-vol-uuid-" + item.getId();
        DateTime now = DatetimeUtils.getCurrentDatetime();

        Hpe3ParVolume v = gr.getSingleByAttribute(Hpe3ParVolume.class, Restriction.NAME_ASC_CI, "uuid", uuid);
        if (v != null)
        {
            // An existing volume only gets a new updated time; its other fields keep their first
            // values.
            return gr.save(v.setUpdated(now));
        }

        // Worked values for id 255: volumeId 25500, WWN being the fixed prefix plus
        // "00000000000000FF" (32 hex digits in all), and size 100L*1024^3 = 107374182400 bytes,
        // where the long literal keeps the product from overflowing int.
        v = new Hpe3ParVolume()
                .setDiscoveryItem(item)
                .setVolumeId(item.getId().intValue() * 100)
                .setUuid(uuid)
                .setName("emu-3par-vol-" + item.getId())
                .setWwn(String.format("60002AC000000000%016X", item.getId()))
                .setSize(100L * 1024 * 1024 * 1024)
                .setReadOnly(false)
                .setProvisioningType(Hpe3ParVolume.PROVISIONING_TYPE.TPVV)
                .setCopyType(Hpe3ParVolume.COPY_TYPE.BASE)
                .setState(Hpe3ParVolume.STATE.NORMAL)
                .setAdded(now)
                .setUpdated(now);

        return gr.save(v);
    }
}
