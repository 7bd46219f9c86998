package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The hardware figures of a node's status: CPU cores and sockets, and total memory in bytes.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NodeStatus {
    private Integer cores;
    private Integer sockets;
    private Long memoryTotal;

    @Override
    public String toString() {
        return "NodeStatus{cores=" + cores + ", sockets=" + sockets + ", memoryTotal=" + memoryTotal + '}';
    }
}
