/*
 * Shared constants: record status codes, request parameter names for field selection, ordering and
 * paging, and default paging values.
 */
package com.product.model;

public interface BeanConstant {
	interface Status {
		String INVALID = "0";// 无效
		String NORMAL = "1";// 正常
		String PUBLISH = "2";// 发布
	}

	interface QueryField {
		String PARAMKEY_FIELDS = "fields";
		String PARAMKEY_ORDERFLD = "order_field";
		String PARAMKEY_ORDERDIR = "order_direction";
		String PARAMKEY_PAGENO = "page_no";
		String PARAMKEY_PAGESIZE = "page_size";
	}

	interface QueryPage {
		/**
		 * Defaults that pair with the page_no and page_size parameter names above.
		 */
		Integer DEFAULT_PAGENO = 0;
		Integer DEFAULT_PAGESIZE = 50;
	}
}
