<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Install</title></head>
<body>
<h1>Install the database</h1>
<form method="post" action="index.action">
  <p>Database <select name="flag">
    <#list ["mysql", "mssqlserver", "oracle"] as f><option<#if f == flag!""> selected</#if>>${f}</option></#list>
  </select></p>
  <#list ["driver", "dburl", "username", "password", "dbname", "username2", "password2", "tablespace", "tablespacedir"] as field>
  <p><label>${field} <input name="${field}" value="${(.vars[field]!)?html}"
    <#if field?starts_with("password")>type="password"</#if>></label></p>
  </#list>
  <p>
    <button formaction="index_testSystemConnect.action">Test the system connection</button>
    <button formaction="index_createUser.action">Create the database and user</button>
    <button formaction="index_testInstallConnect.action">Test the install connection</button>
    <button formaction="index_sqlInstall.action">Install</button>
    <button formaction="index_bundleSqlInstall.action">Install the other bundles' SQL</button>
  </p>
</form>
<#if Session?? && Session.progress??><p>Progress: ${Session.progress}%</p></#if>
<pre id="message">${(message!)?html}</pre>
</body>
</html>
