<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${message!"API"}</title></head>
<body>
<h2>${message!"API"}</h2>
<p>${(time?datetime?string("yyyy-MM-dd HH:mm:ss"))!}</p>
<table border="1" cellspacing="0" cellpadding="4">
    <tr><th>API</th><th>说明</th></tr>
    <#list valueList![] as item>
    <tr><td><a href="${item.url!}">${item.url!}</a></td><td>${item.note!}</td></tr>
    </#list>
</table>
</body>
</html>
