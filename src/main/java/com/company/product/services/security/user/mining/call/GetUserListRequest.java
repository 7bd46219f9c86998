package com.company.product.services.security.user.mining.call;

import com.company.product.services.authentication.user.model.User;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetUserListRequest {
    private String all;
    private Integer count;
    private String email;
    private Long groupId;
    private String name;
    private List<Long> roldIds;
    private String sortColumnName;
    private Integer start;
    private List<User.STATE> states;
    private String tid;
    private String username;
    private boolean localUser;
    private boolean masterTenant;
    private boolean sortAsc;
}
