/*
 * Outcome of a negotiate call: accepted, no Negotiate header, or a rejected token.
 */
package org.evletor.serberuhs;

public enum SpNegoResult {
    AUTHORIZED,
    MISSING_AUTHORIZATION_HEADER,
    UNAUTHORIZED
}
