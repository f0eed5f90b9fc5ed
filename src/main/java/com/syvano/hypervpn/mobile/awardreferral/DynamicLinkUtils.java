/*
 * Builds a Firebase Dynamic Link that carries the inviting user's id as a query parameter. The
 * link is tagged with analytics source, medium and campaign values, points Android clients at the
 * app package, and its URI is returned.
 */
package com.syvano.hypervpn.mobile.awardreferral;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

public class DynamicLinkUtils {

    private static FirebaseAuth mAuth;
    private FirebaseUser user;
    public static String baseUrl = "https://invite-links.example/referral";

    public static String domain = "https://invite-links.example";
    private static DynamicLink link;
    public static String postFix = "?invitedby=";

    public static Uri generateContentLink(String uid) {
        Log.i("PremiumActivity", "generateContentLink: " + uid);
        // The deep link is baseUrl + postFix + uid, so uid abc gives a link ending in
        // ?invitedby=abc, and a null uid becomes the text null. The result is also kept in the
        // static link field, which each call overwrites.
        link = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(baseUrl + postFix + uid))
                .setDomainUriPrefix(domain)
                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder().setSource("referral_button").setMedium("drateza_vpn").setCampaign("referral_campaign").build())
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.syvano.hypervpn").build()).buildDynamicLink();
        Log.i("PremiumActivity", "generateContentLink: " + link.getUri());

        return link.getUri();

    }
}
