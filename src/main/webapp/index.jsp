<% response.sendRedirect(request.getContextPath() + "/do/home"); %>
