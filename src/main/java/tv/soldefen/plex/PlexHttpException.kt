/*
 * Carries the HTTP status of a failed Plex call as an IOException.
 */
package tv.soldefen.plex

import java.io.IOException

class PlexHttpException(val code: Int) : IOException("Plex $code")
