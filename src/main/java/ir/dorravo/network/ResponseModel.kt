package ir.dorravo.network

/** The server's answer to a parcel: the user id it gives this install, and its time. */
internal data class ResponseModel(val userId: String, val timestamp: Long)
