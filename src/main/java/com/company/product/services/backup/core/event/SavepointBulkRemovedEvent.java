/*
 * Builds a persistent event that lists several removed savepoints by their creation timestamps and
 * keeps their ids. Each savepoint's created date is formatted by I18nKeyUtils.prettyDate with a
 * locale format and its English counterpart. The results are joined with commas into the
 * description, and the ids are extracted into spIds, which getSpIds returns.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

@EventObject(uuid = "5080E85BC6F34092A3199AC7873A37CE", id = "sp.bulk.removed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class SavepointBulkRemovedEvent extends AbstractEvent {

    // Set once in the constructor; this class keeps no lParam, so this list is its only link back
    // to the savepoints.
    private List<Long> spIds;

    public SavepointBulkRemovedEvent(List<Savepoint> savepoints) {
        // The capacity of 1 only sizes the starting array, and the list grows for each savepoint.
        // An empty input gives an empty joined value.
        List<Object> spNames = new ArrayList<>(1);
        for (Savepoint savepoint : savepoints) {
            spNames.add(I18nKeyUtils.prettyDate(savepoint.getCreated(), LocaleUtils.getTimestampFormat3(),
                    LocaleUtils.getTimestampFormat3En()));
        }
        setL7Title("event.sp.bulk.removed.title");
        setL7Description("event.sp.bulk.removed.text", I18nKeyUtils.join(spNames, ","));
        // The ids come from the same savepoints list as the dates, so both cover exactly the
        // savepoints passed in.
        spIds = CommonUtils.extractIdsToList(savepoints);
    }

    public List<Long> getSpIds() {
        return spIds;
    }
}
