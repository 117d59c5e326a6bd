/*
 * Adds an optional fallback login path and an enabled switch.
 */
package org.evletor.serberuhs.legacy.filter;

import org.evletor.serberuhs.KerberosSubjectConfiguration;

public interface KerberosFilterConfiguration extends KerberosSubjectConfiguration {
    String getFallbackLoginPath();
    boolean isEnabled();
}
