<%@ page contentType="application/javascript; charset=UTF-8" %><%--
  The namespace h5 of the client's scripts (AppStartController "/cache/h5-namespace-init"): the
  UI strings of the user's locale (a JSON object), the XSRF cookie and header names, the build
  kind and when the application started.
--%>var h5 = h5 || {};
h5.applicationStartedDate = ${applicationStartedDate.time};
h5.languageResource = ${languageResource};
h5.xsrfCookieName = "${xsrfCookieName}";
h5.xsrfHeaderName = "${xsrfHeaderName}";
h5.isReleaseBuild = ${isReleaseBuild};
