<%-- The login page: logs in through the router (AuthenticationManagement.login); a login that waits for its second factor
     (isLogged answers false) asks for the verification code or a backup code (loginWithTwoFa). Then it goes to the home page (with
     the query of a BMR login), or shows the answer's message. --%>
<%@ include file="layout.jspf" %>
<%@ page import="com.company.product.direct.util.ExtDirectUtils" %>
<form id="login">
    <p><input name="user" autocomplete="username" placeholder="User name" required autofocus></p>
    <p><input name="password" type="password" autocomplete="current-password" placeholder="Password"></p>
    <p id="twoFa" hidden><input name="code" autocomplete="one-time-code" placeholder="Verification code or backup code"></p>
    <p><button>Log in</button></p>
    <p id="message"></p>
</form>
<script nonce="<%= Escape.xml(String.valueOf(model.get("nonce"))) %>">
var sids = { login: '<%= ExtDirectUtils.md5("AuthenticationManagementlogin1") %>', isLogged: '<%= ExtDirectUtils.md5("AuthenticationManagementisLogged1") %>',
    loginWithTwoFa: '<%= ExtDirectUtils.md5("AuthenticationManagementloginWithTwoFa1") %>' };
function call(method, data) {
    return fetch('/c/router', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ action: 'AuthenticationManagement',
        method: method, data: data, type: 'rpc', tid: 1, sid: sids[method] }) })
        .then(function (response) { return response.json(); });
}
document.getElementById('login').addEventListener('submit', function (event) {
    event.preventDefault();
    var form = event.target;
    var twoFa = document.getElementById('twoFa');
    var message = document.getElementById('message');
    var pending = !twoFa.hidden;
    (pending ? call('loginWithTwoFa', [form.code.value]) : call('login', [form.user.value, form.password.value, false]))
        .then(function (answer) {
            if (answer.result !== true) {
                message.textContent = answer.message;
            } else if (pending) {
                location.replace('/' + location.search);
            } else {
                call('isLogged', null).then(function (logged) {
                    if (logged.result === true) {
                        location.replace('/' + location.search);
                    } else {
                        form.user.readOnly = form.password.readOnly = true;
                        twoFa.hidden = false;
                        message.textContent = '';
                        form.code.focus();
                    }
                });
            }
        });
});
</script>
</body>
</html>
