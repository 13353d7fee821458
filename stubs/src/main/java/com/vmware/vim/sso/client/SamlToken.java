/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). A SAML token that the token service issued.
 */
package com.vmware.vim.sso.client;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.vmware.vim.sso.PrincipalId;

public interface SamlToken {

    String getId();

    PrincipalId getSubject();

    List<PrincipalId> getGroupList();

    Date getStartTime();

    Date getExpirationTime();

    boolean isDelegable();

    boolean isRenewable();

    Set<String> getAudience();

    List<String> getAdvice();

    ConfirmationType getConfirmationType();

    String toXml();
}
