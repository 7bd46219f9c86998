/*
 * Builds a persistent event listing savepoints that were actually removed for a backup object in a
 * repository. It walks the planned list and keeps only savepoints whose uuid appears in
 * actuallyRemoved. Their ids are collected into spIdList and their formatted creation dates into
 * the description. The repository id is stored as lParam, with the static backup repository type
 * uuid as rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@EventObject(uuid = "7518ADB8F08445F2A4DEF3498E89F323", id = "sp.removed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class SavepointRemovedEvent extends AbstractEvent implements ParameterAware {

    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private Long lParam;
    private List<Long> spIdList;

    public SavepointRemovedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo,
                                 BackupRepository br) {
        List<Object> spNames = new ArrayList<>(1);
        // Sized by actuallyRemoved, but only planned savepoints are added, so uuids absent from
        // planned contribute nothing.
        spIdList = new ArrayList<>(actuallyRemoved.size());
        for (Savepoint sp : planned) {
            // Example: planned a, b, c with actuallyRemoved {b, z} keeps only b; z is not in
            // planned and is ignored.
            if (!actuallyRemoved.contains(sp.getUuid())) {
                continue;
            }
            spIdList.add(sp.getId());
            // Dates use the locale format and its English counterpart, as in
            // SavepointBulkRemovedEvent, and spIdList follows the same order as these dates.
            spNames.add(I18nKeyUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3(),
                    LocaleUtils.getTimestampFormat3En()));
        }
        setL7Title("event.sp.removed.title");
        setL7Description("event.sp.removed.text", I18nKeyUtils.join(spNames, ","), bo.getName(), br.getName());
        this.lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

    public List<Long> getSpIdList() {
        return spIdList;
    }
}
