package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListRequest extends Request {
	private String path;
	private Object value;
	private Object value2;
	private Object value3;
	private Object value4;

	public ListRequest(String path, Object value, Object value2, Object value3, Object value4) {
		this.path = path;
		this.value = value;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
	}
}
