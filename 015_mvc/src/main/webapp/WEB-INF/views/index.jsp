<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><%--
  The start page of the main client app (AppStartController "/"): the shell that the client's
  scripts fill. The model gives the AngularJS modules of the plug-ins (a JSON array), the
  stylesheet, the installation id and the switches of the client.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Client</title>
<link rel="stylesheet" href="resources/css/<%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("stylesheet"))) %>.css">
<script>
  var clientStart = {
    angularModules: ${angularModules},
    installationId: "<%= StringEscapeUtils.escapeJavaScript(String.valueOf(request.getAttribute("installationId"))) %>",
    isBrowserContextMenuEnabled: ${isBrowserContextMenuEnabled},
    isTelemetryEnabled: ${isTelemetryEnabled}
  };
</script>
<script src="cache/h5-namespace-init"></script>
</head>
<body>
<div id="app"></div>
</body>
</html>
