<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${title!"API调用异常"}</title></head>
<body>
<h2>${title!"API调用异常"}</h2>
<p>${message!}</p>
<p>${(time?datetime?string("yyyy-MM-dd HH:mm:ss"))!}</p>
<p><a href="/index.htm">API索引</a></p>
</body>
</html>
