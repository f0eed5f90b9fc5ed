/* Stand-in for Firebase Performance Monitoring's session type (not served here): the code only names the type. */
package com.google.firebase.perf.session;

public class PerfSession {
}
