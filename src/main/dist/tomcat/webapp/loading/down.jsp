<%-- The page shown while the product is down for an update or maintenance. LoadingFilter sets the attributes (image tokens, the
     updating text, contacts) before this page renders; the page shows the update progress and goes back to the product once it runs. --%>
<%@ page contentType="text/html; charset=UTF-8" session="false" trimDirectiveWhitespaces="true"
         import="com.company.product.services.util.version.VersionService,org.apache.tomcat.util.security.Escape" %>
<% pageContext.setAttribute("productName", Escape.htmlElementContent(VersionService.getProductVersion().getProductName())); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${productName}</title>
<style>
body { margin: 0; font: 14px Arial, Helvetica, sans-serif; color: #333; background: #eef1f5 url("/${pageBackgroundStarting}") center / cover no-repeat; }
main { max-width: 560px; margin: 12vh auto 0; padding: 32px; background: #fff; border-radius: 6px; text-align: center; box-shadow: 0 2px 12px rgba(0, 0, 0, .15); }
h1 { font-size: 22px; margin: 16px 0; }
#help { color: #666; }
footer { margin: 24px auto; max-width: 560px; font-size: 12px; color: #666; text-align: center; line-height: 20px; }
footer img { vertical-align: middle; margin: 0 4px 0 12px; }
a { color: #1a6fb5; }
</style>
</head>
<body>
<main>
    <img src="/${sourceLogoPath}" alt="" onerror="this.remove()">
    <h1>${productName}</h1>
    <p><img src="/${imgFailSystem}" alt="" onerror="this.remove()"></p>
    <p>${updatingText}</p>
    <p><img src="/${iconLoading}" alt="" onerror="this.remove()"></p>
    <p id="help"></p>
</main>
<footer>
    <img src="/${iconEmail}" alt="" onerror="this.remove()"><a href="mailto:${applicationEmail}">${applicationEmail}</a>
    <img src="/${iconPhone}" alt="" onerror="this.remove()">${applicationPhone}<br>
    <a href="${applicationUrl}">${applicationUrl}</a> | <a href="${applicationSupportUrl}">Support</a> | <a href="${applicationPolicyLink}">Privacy policy</a><br>
    ${applicationCopyright}
</footer>
<script>
(function () {
    function poll() {
        fetch('/', { method: 'POST', body: new URLSearchParams({ requestType: 'GET_SYSTEM_STATE' }) })
            .then(function (response) {
                if ((response.headers.get('Content-Type') || '').indexOf('application/json') !== 0) {
                    setTimeout(function () { location.replace('/'); }, 3000);
                    return;
                }
                return response.json().then(function (state) {
                    if (state.state === 'RUNNING') {
                        location.replace('/');
                        return;
                    }
                    document.getElementById('help').innerHTML = state.state === 'UPDATING' ? (state.help || '') : '';
                    setTimeout(poll, 5000);
                });
            })
            .catch(function () { setTimeout(poll, 5000); });
    }

    setTimeout(poll, 1000);
})();
</script>
</body>
</html>
