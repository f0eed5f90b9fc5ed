/*
 * Immutable holder for an invitation's optional subject and body and its required link, all set
 * once in the constructor.
 */
package com.syvano.hypervpn.mobile.awardreferral;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class InviteContent {
    @Nullable public final String subject;
    @Nullable public final String body;
    @NonNull public final Uri link;

    public InviteContent(@Nullable String subject, @Nullable String body, @NonNull Uri link) {
        this.subject = subject;
        this.body = body;
        this.link = link;
    }
}
