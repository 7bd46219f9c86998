package com.company.product.api.services.recovery.dto.o365team;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ChannelTabDto {

}
