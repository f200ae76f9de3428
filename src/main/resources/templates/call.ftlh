<#-- 可编辑的示例JSON, 以POST发送到methodURL并显示应答 -->
<textarea id="simple" rows="12" cols="100">${simple!"{}"}</textarea><br>
<button data-url="${methodURL!}" onclick="send(this.dataset.url)">POST</button>
<pre id="answer"></pre>
<script>
function send(url) {
    var answer = document.getElementById('answer');
    fetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: document.getElementById('simple').value})
        .then(function (r) { return r.text().then(function (t) { answer.textContent = r.status + '\n' + t; }); })
        .catch(function (e) { answer.textContent = e; });
}
</script>
