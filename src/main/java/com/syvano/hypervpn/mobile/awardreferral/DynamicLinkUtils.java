package com.syvano.hypervpn.mobile.awardreferral;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import p5.a_2;
import p5.b_2;

public class DynamicLinkUtils {

    private static FirebaseAuth mAuth;
    private FirebaseUser user;
    public static String baseUrl = "https://invite-links.example/referral";

    public static String domain = "https://invite-links.example";
    private static a_2 link;
    public static String postFix = "?invitedby=";

    public static Uri generateContentLink(String uid) {
        Log.i("PremiumActivity", "generateContentLink: " + uid);
        link = b_2.c().a()
                .f(Uri.parse(baseUrl + postFix + uid))
                .d(domain)
                .e(new a_2.d_2.a_3().c("referral_button").d("drateza_vpn").b("referral_campaign").a())
                .c(new a_2.b_2.a_3("com.syvano.hypervpn").a()).a();
        Log.i("PremiumActivity", "generateContentLink: " + link.a());

        return link.a();

    }
}
