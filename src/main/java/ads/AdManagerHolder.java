/*
 * Holds the shared AdManager, which stays null until an AdManagerDelegate constructor assigns it.
 */
package ads;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AdManagerHolder {
    public static AdManager instance = null;
}
