package com.company.product.api.plugin.features.repository.call;

import java.util.List;

import lombok.Getter;

/**
 * The sub-folders of a repository.
 */
@Getter
public class GetFoldersResponse extends RepositoryResponse {
	private final List<String> folders;

	public GetFoldersResponse(List<String> folders) {
		this.folders = folders;
	}
}
