package com.company.product.services.group.group;

import com.company.product.services.core.service.GenericServiceException;

public class GroupServiceException extends GenericServiceException
{
    public GroupServiceException(Throwable cause)
    {
        super(cause);
    }
}
