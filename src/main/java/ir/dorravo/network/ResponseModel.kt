/*
 * The server's reply to posted events: the user's id and a timestamp.
 */
package ir.dorravo.network

internal data class ResponseModel(val userId: String, val timestamp: Long)
