// Stands in for the host framework's configuration.
package inswave.cyrivia.config

object CyriViaConfig {
    /** The host's server; the system property cyrivia.serverUrl points it elsewhere. */
    val serverUrl: String
        get() = System.getProperty("cyrivia.serverUrl", "http://localhost:8080")
}
