package com.company.product.api.hypervisors.backblaze.inventory;

import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeSelectListItem;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeRequestDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.ui.api.filter.ListRequest;
import java.util.List;

public interface BackblazeInventoryManagement {
	List<BackblazeSelectListItem> getBackblazeAccounts(ListRequest request) throws BackblazeInventoryManagementException;

	List<BackblazeSelectListItem> getBucketsByAccount(Long discoveryItemId) throws BackblazeInventoryManagementException;

	ConnectBackblazeResponseDto connect(ConnectBackblazeRequestDto dto) throws BackblazeInventoryManagementException;

}
