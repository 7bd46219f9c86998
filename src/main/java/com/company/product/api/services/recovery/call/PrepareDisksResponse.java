package com.company.product.api.services.recovery.call;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PrepareDisksResponse {

    private VirtualMountDisk[] objects;
}
