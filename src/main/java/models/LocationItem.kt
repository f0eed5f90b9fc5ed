package models

/**
 * One row of the server list, and the location the user picks from it: the row's view type, its
 * key (also its title), summary, flag, name, signal level (rows below 0 are not shown), the
 * server's index in the server list (null for rows that are no server) and whether it is locked
 * to premium users.
 */
data class LocationItem(
    val viewType: Int,
    val key: String,
    val summary: String,
    val flagUrl: String?,
    val name: String,
    val signal: Int,
    val index: Int?,
    val isPremium: Boolean
)
