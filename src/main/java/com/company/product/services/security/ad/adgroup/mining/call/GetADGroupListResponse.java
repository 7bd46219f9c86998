package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetADGroupListResponse {
    private List<ADGroupInfoDto> data;
    private int total;
}
