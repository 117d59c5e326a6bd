/*
 * Servlet filter that, when enabled, runs a SpNego negotiation for each request against the
 * subject from the factory built in init, then branches on the result. Authorized requests get the
 * principal stored in the session and continue down the chain. Missing-header and failed results
 * are forwarded to the fallback path when one is configured. Subclasses can replace the
 * configuration source, the SpNego instance and each outcome handler, and the setters let callers
 * inject both collaborators without init.
 */
package org.evletor.serberuhs.legacy.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.evletor.serberuhs.DefaultKerberosSubjectFactory;
import org.evletor.serberuhs.KerberosSubjectFactory;
import org.evletor.serberuhs.SpNego;
import org.evletor.serberuhs.SpNegoResult;

public class KerberosFilter implements Filter {

    private KerberosSubjectFactory factory;
    /**
     * This must be set, by init or setConfiguration, before any request, since doFilter reads it
     * first. The factory is only used when this reports enabled.
     */
    private KerberosFilterConfiguration configuration;
    
    /**
     * The value is the class name plus a suffix, e.g.
     * "org.evletor.serberuhs.legacy.filter.KerberosFilter_AUTHORIZED_PRINCIPAL".
     */
    public static final String AUTORIZED_PRINCIPAL_SESSION_ATTRIBUTE = KerberosFilter.class.getName() + "_AUTHORIZED_PRINCIPAL";

    public KerberosFilter() {
    }

    /**
     * init is final, so subclasses change the configuration only through createConfiguration. An
     * IllegalArgumentException from DefaultFilterConfiguration leaves init unwrapped, not as
     * ServletException.
     */
    @Override
    public final void init(FilterConfig filterConfig) throws ServletException {
        KerberosSubjectFactory factory = new DefaultKerberosSubjectFactory();
        // The assignment inside the argument stores the configuration in the field and hands the
        // same object to the factory.
        factory.setConfiguration(configuration = createConfiguration(filterConfig)); 
        this.factory = factory;
    }
    
    protected KerberosFilterConfiguration createConfiguration(final FilterConfig filterConfig) {
        return new DefaultFilterConfiguration(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        
        // When disabled, the request passes straight on without casting or touching the factory.
        if(configuration.isEnabled()) {
            // These casts assume HTTP traffic; any other request type throws ClassCastException
            // here.
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse res = (HttpServletResponse)response;
            
            // Each request gets its own instance, so getResult below reflects only this
            // negotiation.
            SpNego spNego = createSpNego();
            
            spNego.negotiate(factory.getSubject(), req, res);
            
            // Any result other than AUTHORIZED or MISSING_AUTHORIZATION_HEADER falls to the
            // unsuccessful handler.
            if(spNego.getResult()==SpNegoResult.AUTHORIZED) {
                handleSuccessfulAuthorization(spNego.getAuthorizedPrincipal(), req, res, chain);
                
            } else if(spNego.getResult()==SpNegoResult.MISSING_AUTHORIZATION_HEADER) {
                handleMissingAuthorizationHeader(req, res, chain);
                
            } else {
                handleUnsuccessfulAutorization(spNego, req, res, chain);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    protected SpNego createSpNego() {
        return new SpNego();
    }

    public void setFactory(KerberosSubjectFactory factory) {
        this.factory = factory;
    }

    /**
     * This replaces only the filter's reference and is not passed to the factory, unlike the
     * configuration set in init.
     */
    public void setConfiguration(KerberosFilterConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void dispatchToFallback(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        // With no fallback path, nothing happens here and the chain is not continued, so the
        // response holds only what negotiate wrote.
        if(configuration.getFallbackLoginPath()!=null) {
            // The path resolves against the current request, and forward throws
            // IllegalStateException if the response is already committed.
            req.getRequestDispatcher(configuration.getFallbackLoginPath()).forward(req, res);
        }
    }

    protected void handleMissingAuthorizationHeader(final HttpServletRequest req, 
                                                    final HttpServletResponse res, 
                                                    final FilterChain chain) 
                                                            throws IOException, 
                                                                   ServletException {
        // The chain is ignored by default; an override can continue it instead.
        dispatchToFallback(req, res);
    }

    protected void handleUnsuccessfulAutorization(final SpNego spNego, 
                                                  final HttpServletRequest req, 
                                                  final HttpServletResponse res, 
                                                  final FilterChain chain) 
                                                          throws IOException, 
                                                                 ServletException {
        dispatchToFallback(req, res);
    }

    protected void handleSuccessfulAuthorization(final String authorizedPrincipal, 
                                                 final HttpServletRequest req, 
                                                 final HttpServletResponse res, 
                                                 final FilterChain chain) 
                                                         throws IOException, 
                                                                ServletException {
        // The attribute is set before the chain runs, so downstream resources can read the
        // principal.
        exposeSessionAttribute(authorizedPrincipal, req);
        chain.doFilter(req, res);
    }

    protected void exposeSessionAttribute(final String authorizedPrincipal, final HttpServletRequest req) {
        // getSession() creates a session when none exists.
        req.getSession().setAttribute(AUTORIZED_PRINCIPAL_SESSION_ATTRIBUTE, authorizedPrincipal);
    }

    @Override
    public void destroy() {
    }
}
