package tv.soldefen.plex.votes

/**
 * Constants del client per a les votacions de la comunitat.
 */
private const val APP_KEY = "YOUR_APP_KEY"
/**
 * Full URL including the script path, not just the host.
 */
private const val ENDPOINT = "https://votes-host.example/soldefen-votes/votes.php"
