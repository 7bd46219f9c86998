package com.company.product.api.hypervisors.proxmox.inventory.model;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualDiskNode extends InventoryNodeImpl {
	private String diskIdentifier;
	private Long capacity;
	private Long allocated;
	private boolean canBeProcessed;
	private String storageVid;
	private boolean flag;
	private boolean flag1;

	public VirtualDiskNode() {
		super(ProxmoxConstants.TYPE.PROXMOX_DISK.getTypeName());
	}

	public VirtualDiskNode(boolean flag, boolean flag1) {
		super(ProxmoxConstants.TYPE.PROXMOX_DISK.getTypeName());
		this.flag = flag;
		this.flag1 = flag1;
	}
}
