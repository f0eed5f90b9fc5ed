/*
 * Callback that receives a PerfSession through onSessionChanged.
 */
package app.perf;

import com.google.firebase.perf.session.PerfSession;

public interface PerfSessionListener {
    void onSessionChanged(PerfSession paramPerfSession);
}
