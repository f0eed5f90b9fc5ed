/* Stand-in for Firebase Dynamic Links (not served here): the builder puts the long link together from the link, the
   domain prefix, the Android package and the UTM parameters the code gives it; the short link is the domain prefix and
   a 17-character code derived from that long link, built here without a backend and kept so that the link resolves. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Long links are assembled locally and short links are made without any network call, unlike
 * Firebase Dynamic Links, whose short links come from its backend.
 */
public final class DynamicLink {

    private static final String CODE_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int SHORT_CODE_LENGTH = 17;

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    public static final class Builder {

        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private GoogleAnalyticsParameters analyticsParameters;

        Builder() {
        }

        @NonNull
        public Builder setLink(@NonNull Uri link) {
            this.link = link;
            return this;
        }

        @NonNull
        public Builder setDomainUriPrefix(@NonNull String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        @NonNull
        public Builder setAndroidParameters(@NonNull AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        @NonNull
        public Builder setGoogleAnalyticsParameters(@NonNull GoogleAnalyticsParameters parameters) {
            this.analyticsParameters = parameters;
            return this;
        }

        @NonNull
        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null) {
                throw new IllegalArgumentException("FDL domain is missing. Set with setDomainUriPrefix().");
            }
            Uri.Builder builder = Uri.parse(domainUriPrefix).buildUpon().path("/");
            if (link != null) builder.appendQueryParameter("link", link.toString());
            if (androidParameters != null) builder.appendQueryParameter("apn", androidParameters.packageName);
            if (analyticsParameters != null) {
                appendIfSet(builder, "utm_source", analyticsParameters.source);
                appendIfSet(builder, "utm_medium", analyticsParameters.medium);
                appendIfSet(builder, "utm_campaign", analyticsParameters.campaign);
            }
            return new DynamicLink(builder.build());
        }

        /**
         * The task is already complete, and the short link is recorded in
         * FirebaseDynamicLinks.shortLinks so getDynamicLink can map it back. Firebase instead
         * returns a task that completes when its backend answers.
         */
        @NonNull
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            DynamicLink longLink = buildDynamicLink();
            Uri shortLink = Uri.parse(domainUriPrefix).buildUpon()
                    .path("/" + shortCode(longLink.getUri().toString()))
                    .build();
            FirebaseDynamicLinks.shortLinks.put(shortLink, longLink.getUri());
            ShortDynamicLink result = () -> shortLink;
            return Tasks.forResult(result);
        }

        private static void appendIfSet(Uri.Builder builder, String name, String value) {
            if (value != null) builder.appendQueryParameter(name, value);
        }

        /**
         * The code is the SHA-256 of the long link written in base 62, lowest digit first, so
         * equal long links get equal codes. Firebase's backend picks the suffix itself.
         */
        private static String shortCode(String longLink) {
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest(longLink.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            BigInteger number = new BigInteger(1, digest);
            BigInteger base = BigInteger.valueOf(CODE_ALPHABET.length());
            StringBuilder code = new StringBuilder();
            while (code.length() < SHORT_CODE_LENGTH) {
                BigInteger[] division = number.divideAndRemainder(base);
                code.append(CODE_ALPHABET.charAt(division[1].intValue()));
                number = division[0];
            }
            return code.toString();
        }
    }

    public static final class AndroidParameters {

        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {

            private final String packageName;

            public Builder(@NonNull String packageName) {
                this.packageName = packageName;
            }

            @NonNull
            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class GoogleAnalyticsParameters {

        final String source;
        final String medium;
        final String campaign;

        private GoogleAnalyticsParameters(String source, String medium, String campaign) {
            this.source = source;
            this.medium = medium;
            this.campaign = campaign;
        }

        public static final class Builder {

            private String source;
            private String medium;
            private String campaign;

            public Builder() {
            }

            @NonNull
            public Builder setSource(@NonNull String source) {
                this.source = source;
                return this;
            }

            @NonNull
            public Builder setMedium(@NonNull String medium) {
                this.medium = medium;
                return this;
            }

            @NonNull
            public Builder setCampaign(@NonNull String campaign) {
                this.campaign = campaign;
                return this;
            }

            @NonNull
            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters(source, medium, campaign);
            }
        }
    }
}
