Hello <%= session.getAttribute(org.evletor.serberuhs.legacy.filter.KerberosFilter.AUTORIZED_PRINCIPAL_SESSION_ATTRIBUTE) %>
