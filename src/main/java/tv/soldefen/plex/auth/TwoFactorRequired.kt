/*
 * IOException subtype with a fixed French message saying a verification code is required.
 */
package tv.soldefen.plex.auth

import java.io.IOException

class TwoFactorRequired : IOException("Code de vérification requis")
