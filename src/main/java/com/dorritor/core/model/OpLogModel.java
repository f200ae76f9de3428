/*
 * Lombok-generated accessors for one operation log record: who acted and when, on which database,
 * table and business key, the new and old content, and the operation type.
 */
package com.dorritor.core.model;

import java.util.Date;

import lombok.Data;

/**
 * 操作日志记录
 */
@Data
public class OpLogModel {

    private long opId;

    private Long tableKey;

    private String operator;

    private Date operatDate;

    private String moduleCode;

    private String companyCode;

    private String marketCode;

    private String terminalCode;

    private String tableName;

    private String databaseName;

    private String businessKey;

    // 新内容
    private String nContent;

    // 旧内容
    private String oContent;

    private String operType;
}
