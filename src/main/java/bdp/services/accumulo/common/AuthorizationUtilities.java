package bdp.services.accumulo.common;

import com.google.common.collect.Iterables;

import org.apache.accumulo.core.security.Authorizations;

public final class AuthorizationUtilities {

    private AuthorizationUtilities() {
    }

    /**
     * Turns the caller's authorization tokens into the {@link Authorizations} of a scan.
     *
     * @param tokens
     * @return the authorizations holding each of the tokens
     */
    public static Authorizations fromTokens(Iterable<String> tokens) {
        // One authorization per token; an empty iterable gives empty authorizations, which read
        // only entries with no visibility label.
        return new Authorizations(Iterables.toArray(tokens, String.class));
    }
}
