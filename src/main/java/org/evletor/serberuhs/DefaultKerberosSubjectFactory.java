/*
 * Logs a service principal in to Kerberos through JAAS using a keytab, and caches the resulting
 * Subject. getSubject runs login at most once per successful login, under the object's lock. login
 * builds an in-memory JAAS Configuration that passes options to the Krb5 login module, plus a
 * callback handler that supplies the principal name and password if the module asks for them.
 * setConfiguration has to be called before the first getSubject, because login reads the
 * configuration directly. A failed login is rethrown as an IllegalStateException and leaves the
 * cached subject null, so the next getSubject call tries again.
 */
package org.evletor.serberuhs;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class DefaultKerberosSubjectFactory implements KerberosSubjectFactory {

    private static final String LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private KerberosSubjectConfiguration configuration;
    private Subject subject;

    @Override
    public void setConfiguration(final KerberosSubjectConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public synchronized Subject getSubject() {
        // The check and the assignment run inside the synchronized method, so concurrent first
        // callers trigger only one login.
        if(subject==null) {
            subject = login();
        }
        return subject;
    }

    private Subject login() {
        final Map<String, String> options = new HashMap<>();
        options.put("principal", configuration.getPrincipal());
        options.put("keyTab", configuration.getKeytabFile().getPath());
        options.put("useKeyTab", "true");
        // storeKey keeps the service keys in the Subject's private credentials, where a GSS
        // acceptor running as this Subject can find them. With isInitiator set to false, the
        // module does not fetch a ticket-granting ticket.
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        // Whatever application name is asked for, this configuration returns the same single
        // REQUIRED Krb5 entry, so the name passed to LoginContext below is only a lookup key.
        Configuration jaasConfiguration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[] {
                        new AppConfigurationEntry(LOGIN_MODULE, LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        try {
            // Passing a null Subject makes LoginContext create a fresh one, which getSubject
            // returns after login succeeds.
            LoginContext context = new LoginContext(LOGIN_MODULE, null, callbacks -> {
                for(Callback callback : callbacks) {
                    if(callback instanceof NameCallback) {
                        ((NameCallback)callback).setName(configuration.getPrincipal());
                    } else if(callback instanceof PasswordCallback) {
                        ((PasswordCallback)callback).setPassword(configuration.getPassword().toCharArray());
                    }
                }
            }, jaasConfiguration);
            context.login();
            return context.getSubject();
        } catch(LoginException e) {
            // Turns the checked failure into an unchecked one that names the principal, so callers
            // of getSubject need no throws clause.
            throw new IllegalStateException("Kerberos login failed for " + configuration.getPrincipal(), e);
        }
    }
}
