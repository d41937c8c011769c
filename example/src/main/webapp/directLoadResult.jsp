<%@ page contentType="application/json; charset=utf-8" trimDirectiveWhitespaces="true" import="org.json.simple.JSONValue" %>
<%= JSONValue.toJSONString(request.getAttribute("SHEETDATA")) %>
