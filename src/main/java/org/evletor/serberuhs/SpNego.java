/*
 * Performs one server-side SPNEGO exchange for an HTTP request. negotiate takes the Negotiate
 * token from the Authorization header, decodes it from Base64, and, acting as the given Subject,
 * lets GSS accept it with that Subject's service credentials. On success it records the client
 * principal and may send back a reply token. A missing header, bad Base64 or GSS failure instead
 * gets a 401 with a bare Negotiate challenge. The outcome is stored in fields that getResult and
 * getAuthorizedPrincipal read after negotiate returns.
 */
package org.evletor.serberuhs;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

public class SpNego {

    private static final String NEGOTIATE = "Negotiate";
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private SpNegoResult result;
    private String authorizedPrincipal;

    public void negotiate(final Subject subject, final HttpServletRequest req, final HttpServletResponse res) {
        String header = req.getHeader("Authorization");
        // The scheme must be followed by a space, so a header of just "Negotiate" is treated as
        // missing.
        if(header==null || !header.startsWith(NEGOTIATE + " ")) {
            challenge(SpNegoResult.MISSING_AUTHORIZATION_HEADER, res);
            return;
        }
        try {
            // The substring keeps the leading space, and trim removes it. Malformed Base64 makes
            // decode throw IllegalArgumentException, which the catch below turns into a challenge.
            final byte[] token = Base64.getDecoder().decode(header.substring(NEGOTIATE.length()).trim());
            // Running as the Subject lets the GSS credential lookup in accept find the keys stored
            // at login. A GSSException reaches the catch wrapped in PrivilegedActionException.
            Subject.doAs(subject, (PrivilegedExceptionAction<Void>)() -> {
                accept(token, res);
                return null;
            });
        } catch(IllegalArgumentException | PrivilegedActionException e) {
            challenge(SpNegoResult.UNAUTHORIZED, res);
        }
    }

    private void accept(final byte[] token, final HttpServletResponse res) throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        // A null name asks for the default acceptor credentials available to the current Subject,
        // restricted to the SPNEGO mechanism.
        GSSContext context = manager.createContext(manager.createCredential(null,
                GSSCredential.INDEFINITE_LIFETIME, new Oid(SPNEGO_OID), GSSCredential.ACCEPT_ONLY));
        // Only one round is processed: a token that needs a further round leaves the context
        // unestablished and gets a fresh challenge without a reply token.
        byte[] reply = context.acceptSecContext(token, 0, token.length);
        if(context.isEstablished()) {
            result = SpNegoResult.AUTHORIZED;
            authorizedPrincipal = context.getSrcName().toString();
            // A reply token is only sent when GSS produced one, for example for mutual
            // authentication.
            if(reply!=null) {
                res.setHeader(WWW_AUTHENTICATE, NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
            }
        } else {
            challenge(SpNegoResult.UNAUTHORIZED, res);
        }
        context.dispose();
    }

    /**
     * Sets the status and challenge header but writes no body, leaving the rest of the response to
     * the caller.
     */
    private void challenge(final SpNegoResult result, final HttpServletResponse res) {
        this.result = result;
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        res.setHeader(WWW_AUTHENTICATE, NEGOTIATE);
    }

    public SpNegoResult getResult() {
        return result;
    }

    public String getAuthorizedPrincipal() {
        return authorizedPrincipal;
    }
}
