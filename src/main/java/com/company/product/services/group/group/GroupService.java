package com.company.product.services.group.group;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.group.group.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the tree of job groups.
 */
@Service
public class GroupService
{
    @Autowired
    private GenericResolver gr;

    /**
     * Returns a new, modifiable list of the groups under a parent, sorted by name: its direct children, or with
     * {@code recursive} all its descendants, each group followed by its own descendants. A null parent stands for
     * the root.
     */
    public List<Group> getByGroup(Group parent, boolean recursive)
            throws GroupServiceException
    {
        try
        {
            List<Group> children = gr.getMultipleByAttribute(Group.class, Restriction.asc("name"), Group.FIELD_GROUP, parent);
            List<Group> result = new ArrayList<>();
            for (Group child : children)
            {
                result.add(child);
                if (recursive)
                {
                    result.addAll(getByGroup(child, true));
                }
            }
            return result;
        }
        catch (GroupServiceException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new GroupServiceException(t);
        }
    }
}
