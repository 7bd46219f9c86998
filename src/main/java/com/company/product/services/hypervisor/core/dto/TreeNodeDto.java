package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A node of an inventory tree assigned to a tenant: the vid of the master item, the item, and
 * the child nodes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TreeNodeDto {
    private String vid;
    private Identifiable node;
    private List<TreeNodeDto> children = new ArrayList<>();
}
