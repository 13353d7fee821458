<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(404); %><!DOCTYPE html>
<html><head><title>Not available yet</title></head>
<body><p>The requested resource is not available yet: the plug-ins are still being deployed. Try again in a moment.</p></body>
</html>
