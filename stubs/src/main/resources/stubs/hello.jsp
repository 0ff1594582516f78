<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p>Hello <%= request.getParameter("name") %></p>
<form method="post" action="form"><input name="comment"><button>Send</button></form>
</body></html>
