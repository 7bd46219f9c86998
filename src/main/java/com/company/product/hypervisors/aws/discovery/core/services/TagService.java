package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stored tags; a tag is shared by every resource of its region that carries it.
 */
@Service
public class TagService {

    @Autowired
    private GenericResolver gr;

    public Tag getByUuid(String uuid) throws TagServiceException {
        try {
            return gr.getSingleByAttribute(Tag.class, null, "uuid", uuid);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }

    public List<Tag> getByRegion(Region region) throws TagServiceException {
        try {
            return gr.getMultipleByAttribute(Tag.class, null, "region", region);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
}
