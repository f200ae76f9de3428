/*
 * Lombok data holder for session context: enterprise and user ids, user, erp and shop codes, and
 * the locale.
 */
package com.product.model;

import java.util.Locale;

import lombok.Data;

/*
 * 服务会话: 企业, 用户, 公司, 门店与语言
 */
@Data
public class ServiceSession {

    private long ent_id;

    private long user_id;

    private String user_code;

    private String erpCode;

    private String shop_code;

    private Locale locale;
}
