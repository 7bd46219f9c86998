package com.company.product.api.hypervisors.proxmox.inventory.model;

public class OriginalInfoDto {
}
