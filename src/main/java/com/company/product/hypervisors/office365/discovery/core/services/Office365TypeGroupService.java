package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTypeGroupRequest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores the folders (type groups) that gather the items of one kind under an Office 365 discovery
 * item. There is at most one type group of each type per discovery item.
 */
@Service
public class Office365TypeGroupService {

    @Autowired
    private GenericResolver gr;

    public Office365TypeGroup getByDiscoveryItemAndType(Office365DiscoveryItem di, Office365TypeGroup.TYPE type)
            throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(Office365TypeGroup.class, Restriction.NAME_ASC_CI, new Object[]{"discoveryItem", di, "type", type});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Creates the type group of the request's type under the discovery item, or refreshes the
     * stored one. Its parent is the stored type group of the template's parent type, so parents
     * must be discovered before their children.
     */
    public Office365TypeGroup discover(DiscoverTypeGroupRequest request) throws Office365DiscoveryServiceException {
        try {
            final Office365TypeGroup template = request.getTypeGroup();
            final Office365DiscoveryItem di = request.getDi();
            return gr.writeAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Office365TypeGroup typeGroup = getByDiscoveryItemAndType(di, template.getType());
                    if (typeGroup == null) {
                        typeGroup = new Office365TypeGroup()
                                .setDiscoveryItem(gr.reattach(di))
                                .setType(template.getType())
                                .setAdded(request.getTimestamp());
                    }
                    Office365TypeGroup parent = template.getParentTypeGroup() == null ? null
                            : getByDiscoveryItemAndType(di, template.getParentTypeGroup().getType());
                    typeGroup.setName(template.getName())
                            .setLocalizationKey(template.getLocalizationKey())
                            .setParentTypeGroup(parent)
                            .setUpdated(request.getTimestamp());
                    typeGroup.setCondition(Hierarchical.CONDITION.NORMAL);
                    return (T) gr.save(typeGroup);
                }
            });
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
