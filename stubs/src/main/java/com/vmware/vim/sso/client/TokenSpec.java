/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). What a requested token is to be: lifetime, delegation, renewal, confirmation, audience.
 */
package com.vmware.vim.sso.client;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TokenSpec {

    /** How the token is to be bound to its holder. */
    public enum Confirmation {
        NONE, DEFAULT
    }

    /** Whether the token may be delegated, and to whom it is delegated. */
    public static class DelegationSpec {
        private final boolean _delegable;
        private final String _delegateTo;

        public DelegationSpec(boolean delegable) {
            this(delegable, null);
        }

        public DelegationSpec(boolean delegable, String delegateTo) {
            _delegable = delegable;
            _delegateTo = delegateTo;
        }

        public boolean isDelegable() {
            return _delegable;
        }

        public String getDelegateTo() {
            return _delegateTo;
        }
    }

    private final long _tokenLifetime;
    private final DelegationSpec _delegationSpec;
    private final boolean _renewable;
    private final Confirmation _confirmation;
    private final Set<String> _audienceRestriction;
    private final List<String> _advice;

    private TokenSpec(Builder b) {
        _tokenLifetime = b._tokenLifetime;
        _delegationSpec = b._delegationSpec;
        _renewable = b._renewable;
        _confirmation = b._confirmation;
        _audienceRestriction = b._audienceRestriction;
        _advice = b._advice;
    }

    public long getTokenLifetime() {
        return _tokenLifetime;
    }

    public DelegationSpec getDelegationSpec() {
        return _delegationSpec;
    }

    public boolean isRenewable() {
        return _renewable;
    }

    public Confirmation getConfirmation() {
        return _confirmation;
    }

    public Set<String> getAudienceRestriction() {
        return _audienceRestriction;
    }

    public List<String> getAdvice() {
        return _advice;
    }

    public static class Builder {
        private final long _tokenLifetime;
        private DelegationSpec _delegationSpec = new DelegationSpec(false);
        private boolean _renewable;
        private Confirmation _confirmation = Confirmation.DEFAULT;
        private Set<String> _audienceRestriction = Collections.emptySet();
        private List<String> _advice = Collections.emptyList();

        public Builder(long tokenLifetime) {
            _tokenLifetime = tokenLifetime;
        }

        public Builder delegationSpec(DelegationSpec delegationSpec) {
            _delegationSpec = delegationSpec;
            return this;
        }

        public Builder renewable(boolean renewable) {
            _renewable = renewable;
            return this;
        }

        public Builder confirmation(Confirmation confirmation) {
            _confirmation = confirmation;
            return this;
        }

        public Builder audienceRestriction(Set<String> audience) {
            _audienceRestriction = audience;
            return this;
        }

        public Builder advice(List<String> advice) {
            _advice = advice;
            return this;
        }

        public TokenSpec createTokenSpec() {
            return new TokenSpec(this);
        }
    }
}
