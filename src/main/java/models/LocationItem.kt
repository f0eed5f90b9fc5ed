package models

/**
 * A location the user picks in the server list: its name, flag and the server's index in the
 * server list (null for the best location).
 */
data class LocationItem(val name: String, val flagUrl: String?, val index: Int?)
