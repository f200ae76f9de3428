<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${componentName!}.${methodName!}</title></head>
<body>
<h2>${componentName!}.${methodName!}</h2>
<p>${methodDesc!}</p>
<h3>参数</h3>
<table border="1" cellspacing="0" cellpadding="4">
    <tr><th>序号</th><th>名称</th><th>类型</th><th>说明</th><th>必须</th><th>缺省值</th></tr>
    <#list valueList![] as item>
    <tr><td>${item.id!}</td><td>${item.name!}</td><td>${item.type!}</td><td>${item.desc!}</td><td>${item.must!}</td><td>${item.value!}</td></tr>
    </#list>
</table>
<h3>调用 <a href="${methodURL!}">${methodURL!}</a></h3>
<#include "call.ftlh">
</body>
</html>
