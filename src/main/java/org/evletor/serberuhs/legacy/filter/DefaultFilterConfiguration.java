/*
 * Reads the filter's init parameters once, at construction, and exposes them through the
 * configuration getters. Construction fails with IllegalArgumentException when the keytab,
 * principal or password parameter is absent or the keytab path does not exist. The fallback login
 * path alone is read again from the stored FilterConfig on each call.
 */
package org.evletor.serberuhs.legacy.filter;

import java.io.File;

import javax.servlet.FilterConfig;

public class DefaultFilterConfiguration implements KerberosFilterConfiguration {
    
    private static final String ENABLED_PROP = "enabled";
    private static final String KEYTAB_FILE_PROP = "keytabFile";
    private static final String PRINCIPAL_PROP = "principal";
    private static final String PASSWORD_PROP = "password";
    private static final String FALLBACK_LOGIN_PROP = "fallbackLogin";
    
    private final boolean enabled;
    private final File keytabFile;
    private final String principal;
    private final String password;
    private final FilterConfig filterConfig;
    
    public DefaultFilterConfiguration(final FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        
        // Runs before new File(...) because File's constructor throws NullPointerException on a
        // null path, which would hide the named-parameter message.
        verifyConfigurationPresent(filterConfig);
        
        keytabFile = new File(filterConfig.getInitParameter(KEYTAB_FILE_PROP));
        if(!keytabFile.exists()) {
            throw new IllegalArgumentException("keytabFile not found " + keytabFile.getAbsolutePath());
        }
        principal = filterConfig.getInitParameter(PRINCIPAL_PROP);
        password = filterConfig.getInitParameter(PASSWORD_PROP);
        // The filter is enabled unless the parameter equals exactly "false". An absent value,
        // "FALSE" or "no" all leave it enabled, because equals is case-sensitive.
        enabled = !"false".equals(filterConfig.getInitParameter(ENABLED_PROP));
    }

    private void verifyConfigurationPresent(final FilterConfig filterConfig) {
        // Only these three are required; enabled and fallbackLogin may be absent.
        String[] props = new String[] {KEYTAB_FILE_PROP, PRINCIPAL_PROP, PASSWORD_PROP};
        for(String prop : props) {
            if(filterConfig.getInitParameter(prop)==null) {
                throw new IllegalArgumentException("Filter configuration parameter '" + prop + "' is required");
            }
        }
    }
    
    @Override
    public File getKeytabFile() {
        return keytabFile;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getFallbackLoginPath() {
        // This returns null when the parameter is absent.
        return filterConfig.getInitParameter(FALLBACK_LOGIN_PROP);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
