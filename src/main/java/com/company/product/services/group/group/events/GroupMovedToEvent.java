/*
 * Event that records a group being moved, naming the group and the group it was moved into.
 */
package com.company.product.services.group.group.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "2C90509E78E9A2AA0178E9A2AA410000", id = "group.moved.to", supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class GroupMovedToEvent extends AbstractEvent {

    public GroupMovedToEvent(Group group, @N Group newGroup) {
        // A null new group means the group was moved to the root, so the i18n key for the root
        // group goes into the description where a name would otherwise go.
        Object newGroupName;
        if (newGroup == null)
            newGroupName = I18nKeyUtils.i18nKey("common.root.group");
        else
            newGroupName = newGroup.getName();

        setL7Title("event.group.moved.to.title");
        setL7Description("event.group.moved.to.text", group.getName(), newGroupName);
    }
}
