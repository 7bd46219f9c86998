package com.company.product.api.services.userrole.user.call;

import com.company.product.ui.api.filter.ListRequest;

public class UserListRequest extends ListRequest {
}
