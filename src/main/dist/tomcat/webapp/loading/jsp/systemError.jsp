<%-- The page shown when the product failed to start or stays in maintenance. LoadingFilter sets the attributes (image tokens,
     contacts) before this page renders; the error text is the help of the system state, which the page asks for. In maintenance
     for lack of free space, "Check now" has the product check the free space again. --%>
<%@ page contentType="text/html; charset=UTF-8" session="false" trimDirectiveWhitespaces="true"
         import="com.company.product.services.i18n.Lang,com.company.product.services.util.version.VersionService,org.apache.tomcat.util.security.Escape" %>
<%
	pageContext.setAttribute("productName", Escape.htmlElementContent(VersionService.getProductVersion().getProductName()));
	pageContext.setAttribute("checkNowText", Escape.htmlElementContent(Lang.get("ui.loading.maintenance.check.now")));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${productName}</title>
<style>
body { margin: 0; font: 14px Arial, Helvetica, sans-serif; color: #333; background: #eef1f5 url("/${pageBackground}") center / cover no-repeat; }
main { max-width: 560px; margin: 12vh auto 0; padding: 32px; background: #fff; border-radius: 6px; text-align: center; box-shadow: 0 2px 12px rgba(0, 0, 0, .15); }
h1 { font-size: 22px; margin: 16px 0; }
h1 img { vertical-align: middle; margin-right: 8px; }
#help .ok { color: #2a8a2a; }
footer { margin: 24px auto; max-width: 560px; font-size: 12px; color: #666; text-align: center; line-height: 20px; }
footer img { vertical-align: middle; margin: 0 4px 0 12px; }
a { color: #1a6fb5; }
</style>
</head>
<body>
<main>
    <img src="/${sourceLogoPath}" alt="" onerror="this.remove()">
    <p><img src="/${imgFailSystem}" alt="" onerror="this.remove()"></p>
    <h1><img src="/${errorIcon}" alt="" onerror="this.remove()">${productName}</h1>
    <p id="help"></p>
    <p><button id="checkNow" type="button" hidden>${checkNowText}</button></p>
</main>
<footer>
    <img src="/${iconEmail}" alt="" onerror="this.remove()"><a href="mailto:${applicationEmail}">${applicationEmail}</a>
    <img src="/${iconPhone}" alt="" onerror="this.remove()">${applicationPhone}<br>
    <a href="${applicationUrl}">${applicationUrl}</a> | <a href="${applicationSupportUrl}">Support</a> | <a href="${applicationPolicyLink}">Privacy policy</a><br>
    ${applicationCopyright}
</footer>
<script>
(function () {
    function request(type) {
        return fetch('/', { method: 'POST', body: new URLSearchParams({ requestType: type }) });
    }

    var timer;

    function poll() {
        clearTimeout(timer);
        request('GET_SYSTEM_STATE')
            .then(function (response) {
                if ((response.headers.get('Content-Type') || '').indexOf('application/json') !== 0) {
                    setTimeout(function () { location.replace('/'); }, 3000);
                    return;
                }
                return response.json().then(function (state) {
                    if (state.state !== 'FAILED' && state.state !== 'MAINTENANCE') {
                        // Starting again, updating or running: the start page follows it from here.
                        location.replace('/');
                        return;
                    }
                    document.getElementById('help').innerHTML = state.help || '';
                    document.getElementById('checkNow').hidden = state.state !== 'MAINTENANCE';
                    timer = setTimeout(poll, 10000);
                });
            })
            .catch(function () { timer = setTimeout(poll, 10000); });
    }

    document.getElementById('checkNow').addEventListener('click', function () {
        request('CHECK_FREE_SPACE').then(poll, poll);
    });

    poll();
})();
</script>
</body>
</html>
