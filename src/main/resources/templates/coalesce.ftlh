<#macro val x><#if x?is_date>${x?datetime?string("yyyy-MM-dd HH:mm:ss")}<#elseif x?is_string || x?is_number>${x}<#elseif x?is_boolean>${x?c}</#if></#macro>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${componentName!}.${methodName!}</title></head>
<body>
<p><a href="${prefixurl!}/index.htm">API索引</a></p>
<h2>${componentName!}.${methodName!}</h2>
<p>${methodDesc!}</p>
<p>返回数据表名: ${collectionName!}<#if isReport!false> <a href="${reportURL!}">报表预览</a></#if></p>
<h3>参数</h3>
<#list paramsList!valueList![] as group>
<h4>${group.itemname!} ${group.itemdesc!}</h4>
<table border="1" cellspacing="0" cellpadding="4">
    <tr><th>序号</th><th>名称</th><th>类型</th><th>说明</th><th>必须</th><th>缺省值</th></tr>
    <#list group.itemList![] as item>
    <tr><td>${item.id!}</td><td>${item.name!}</td><td>${item.type!}</td><td>${item.desc!}</td><td>${item.must!}</td><td><#if item.value??><@val item.value/></#if></td></tr>
    </#list>
</table>
</#list>
<h3>返回结果</h3>
<table border="1" cellspacing="0" cellpadding="4">
    <tr><th>名称</th><th>类型</th><th>说明</th></tr>
    <#list resultList![] as item>
    <tr><td>${item.name!}</td><td>${item.type!}</td><td>${item.desc!}</td></tr>
    </#list>
</table>
<h3>调用 <a href="${methodURL!}">${methodURL!}</a></h3>
<#include "call.ftlh">
</body>
</html>
