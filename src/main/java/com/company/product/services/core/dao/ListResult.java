package com.company.product.services.core.dao;

import java.util.List;

/**
 * One page of a list, with the number of items in the whole list.
 *
 * @param <T> the type of the items
 */
public class ListResult<T> {

	private final Integer totalCount;
	private final List<T> list;

	public ListResult(long totalCount, List<T> list) {
		this.totalCount = (int) totalCount;
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}

	public Integer getTotalCount() {
		return totalCount;
	}
}
