package hydraulic.utils.grabbag

object HTTP {
    /**
     * Sets the User-Agent that the JDK's HTTP connections send unless a request names its own.
     */
    @JvmStatic
    fun setDefaultUserAgent(agent: String) {
        // A system property, so it affects every connection in the JVM that reads it.
        System.setProperty("http.agent", agent)
    }
}
