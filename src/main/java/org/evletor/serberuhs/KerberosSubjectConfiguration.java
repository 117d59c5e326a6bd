/*
 * Supplies the keytab file, principal name and password that the subject factory reads at login.
 */
package org.evletor.serberuhs;

import java.io.File;

public interface KerberosSubjectConfiguration {
    File getKeytabFile();
    String getPrincipal();
    String getPassword();
}
