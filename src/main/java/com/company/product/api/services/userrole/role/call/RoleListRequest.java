package com.company.product.api.services.userrole.role.call;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RoleListRequest extends ListRequest {

    private Integer numberUserFrom;
    private Integer numberUserTo;
}
