package com.company.product.services.event.rendering.descriptor;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobTypeDescriptor {

}
