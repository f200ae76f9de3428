/*
 * Contract for report generators: overloads of generate take an enterprise id and report name,
 * optionally template, parameters and code filter; getBusinessType reports the type.
 */
package com.dorritor.core.ureport.service;

import java.util.List;

public interface ReportService {
    /**
     * 生成对应的报表文件
     */
    String generate(Long entId, String reportName, String templateName, List<String> params);

    String generate(Long entId, String reportName, String templateName, List<String> params, String codeFilter);

    String generate(Long entId, String reportName);

    /**
     * @return : 报表类型信息
     */
    String getBusinessType();
}
