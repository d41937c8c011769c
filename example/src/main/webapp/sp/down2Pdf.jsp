<%@ page trimDirectiveWhitespaces="true" import="com.calnelin.sp.ibsheet7.ibsheet.pdf.Down2Pdf" %>
<%
out.clear(); out = pageContext.pushBody();
Down2Pdf pdf = new Down2Pdf(request, response);
pdf.setPageEncoding("utf-8");
pdf.setFontFolder(application.getRealPath("/WEB-INF") + "/fonts/"); // malgun.ttf, gulim.ttf, gungshu.ttf when present
pdf.down2pdf();
%>
