/*
 * Integration tests for KerberosFilter, run against an embedded Kerberos KDC and an embedded Jetty
 * server. The KDC starts once per class in a temporary folder, creates a user principal, exports
 * the HTTP/localhost service key to a keytab, and points the JVM at a krb5.conf in that folder.
 * Each test calls request, which deploys the filter in front of a servlet that echoes the request
 * URI and the session's authorized principal, starts the server and opens a connection. stopServer
 * shuts the server down after every test.
 */
package org.evletor.serberuhs.legacy.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KerberosFilterTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static String keytab;
    /**
     * Port 0 lets Jetty pick a free port, which request reads back from the server URI.
     */
    private final Server server = new Server(0);

    @BeforeClass
    public static void startKdc() throws Exception {
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(FOLDER.getRoot());
        // A free port keeps parallel or repeated runs from clashing over a fixed KDC port.
        kdc.setKdcTcpPort(NetworkUtil.getServerPort());
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice", "alicepw");
        keytab = FOLDER.getRoot() + "/http.keytab";
        kdc.createAndExportPrincipals(new File(keytab), "HTTP/localhost");
        // Set before any server starts, so both the filter's login and the JDK client use this
        // KDC.
        System.setProperty("java.security.krb5.conf", FOLDER.getRoot() + "/krb5.conf");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private HttpURLConnection request(final String... params) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        FilterHolder filter = context.addFilter(KerberosFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("keytabFile", keytab);
        filter.setInitParameter("principal", "HTTP/localhost@EXAMPLE.COM");
        filter.setInitParameter("password", "servicepw");
        filter.setInitParameter("fallbackLogin", "/login");
        // Extra arguments are name/value pairs applied after the defaults, so they override them:
        // request("enabled", "false") replaces no default and adds enabled=false. An odd count
        // runs past the array.
        for(int i = 0; i < params.length; i += 2) {
            filter.setInitParameter(params[i], params[i + 1]);
        }
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws java.io.IOException {
                // Echoes, for example, "/login null" when the filter forwarded an unauthenticated
                // request to the fallback page.
                res.getWriter().print(req.getRequestURI() + " "
                        + req.getSession().getAttribute(KerberosFilter.AUTORIZED_PRINCIPAL_SESSION_ATTRIBUTE));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        // The URL has no path, so the servlet sees the request URI "/".
        return (HttpURLConnection)new URL("http://localhost:" + server.getURI().getPort()).openConnection();
    }

    private static void assertResponse(final int status, final String body, final HttpURLConnection conn) throws Exception {
        assertEquals(status, conn.getResponseCode());
        // For an error status, HttpURLConnection throws on getInputStream, so the body is read
        // from the error stream instead.
        assertEquals(body, new String((status==200 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes()));
    }

    @Test
    public void kerberosUserIsAuthorized() throws Exception {
        HttpURLConnection conn = request();
        // The JDK HTTP client answers the 401 Negotiate challenge with a Kerberos token and gets
        // alice's credentials for it from this authenticator.
        conn.setAuthenticator(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("alice", "alicepw".toCharArray());
            }
        });
        assertResponse(200, "/ alice@EXAMPLE.COM", conn);
    }

    @Test
    public void missingOrGarbledTokenIsChallengedAndForwardedToFallback() throws Exception {
        // Covers a missing header, text that is not valid Base64, and valid Base64 that GSS
        // rejects as a token.
        for(String header : new String[] {null, "Negotiate not*base64", "Negotiate bm90IGEgdG9rZW4="}) {
            HttpURLConnection conn = request();
            conn.setRequestProperty("Authorization", header);
            // The 401 keeps the filter's challenge status, while the body comes from the fallback
            // page, with no principal in the session.
            assertResponse(401, "/login null", conn);
            assertEquals("Negotiate", conn.getHeaderField("WWW-Authenticate"));
            // Each iteration starts a new server inside request, so the previous one is stopped
            // first.
            server.stop();
        }
    }

    @Test
    public void disabledFilterLetsEveryRequestPass() throws Exception {
        // With the filter disabled, there is no challenge and no principal is stored.
        assertResponse(200, "/ null", request("enabled", "false"));
    }

    @Test
    public void configurationMistakesFailInit() throws Exception {
        // The init failure surfaces through server start, so only the message text is checked, not
        // the exception type.
        assertTrue(assertThrows(Exception.class, () -> request("principal", null)).toString()
                .contains("Filter configuration parameter 'principal' is required"));
        assertTrue(assertThrows(Exception.class, () -> request("keytabFile", "missing")).toString()
                .contains("keytabFile not found "));
    }
}
