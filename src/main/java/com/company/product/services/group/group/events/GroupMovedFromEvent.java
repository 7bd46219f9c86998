/*
 * Event that records a group being moved, naming the group and the group it was moved from.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "2C90509E78E9A2AA0178E9A470080001", id = "group.moved.from", supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class GroupMovedFromEvent extends AbstractEvent {

    public GroupMovedFromEvent(Group group, @N Group oldGroup) {
        Object oldGroupName;
        // A null old group means the group came from the root, so the i18n key for the root group
        // is passed instead of a name; the Object type lets the variable hold either the key or a
        // name.
        if (oldGroup == null)
            oldGroupName = I18nKeyUtils.i18nKey("common.root.group");
        else
            oldGroupName = oldGroup.getName();

        setL7Title("event.group.moved.from.title");
        setL7Description("event.group.moved.from.text", group.getName(), oldGroupName);
    }
}
