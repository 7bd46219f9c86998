package com.company.product.services.security.user.mining.call;

import com.company.product.services.security.user.mining.dto.UserInfoDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetUserListResponse {
    private List<UserInfoDto> data;
    private int total;
}
