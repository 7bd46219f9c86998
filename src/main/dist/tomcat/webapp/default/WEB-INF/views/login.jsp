<%-- The login page: logs in through the router (AuthenticationManagement.login) and goes to the home page (with the query of a BMR
     login), or shows the answer's message. --%>
<%@ include file="layout.jspf" %>
<%@ page import="com.company.product.direct.util.ExtDirectUtils" %>
<form id="login">
    <p><input name="user" autocomplete="username" placeholder="User name" required autofocus></p>
    <p><input name="password" type="password" autocomplete="current-password" placeholder="Password"></p>
    <p><button>Log in</button></p>
    <p id="message"></p>
</form>
<script nonce="<%= Escape.xml(String.valueOf(model.get("nonce"))) %>">
document.getElementById('login').addEventListener('submit', function (event) {
    event.preventDefault();
    var form = event.target;
    fetch('/c/router', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ action: 'AuthenticationManagement',
        method: 'login', data: [form.user.value, form.password.value, false], type: 'rpc', tid: 1, sid: '<%= ExtDirectUtils.md5("AuthenticationManagementlogin1") %>' }) })
        .then(function (response) { return response.json(); })
        .then(function (answer) {
            if (answer.result === true) {
                location.replace('/' + location.search);
            } else {
                document.getElementById('message').textContent = answer.message;
            }
        });
});
</script>
</body>
</html>
