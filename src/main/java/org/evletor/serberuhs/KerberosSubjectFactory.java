/*
 * Hands out a Kerberos Subject for the KerberosSubjectConfiguration set on it beforehand.
 */
package org.evletor.serberuhs;

import javax.security.auth.Subject;

public interface KerberosSubjectFactory {
    void setConfiguration(KerberosSubjectConfiguration configuration);
    Subject getSubject();
}
