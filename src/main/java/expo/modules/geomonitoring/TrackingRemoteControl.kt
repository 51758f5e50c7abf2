package expo.modules.geomonitoring

data class TrackingRemoteControl(
  val permitted: Boolean = false,
  val baselinePending: Boolean = false,
  val consumedStartVersion: Int = 0,
) {
  data class Decision(val state: TrackingRemoteControl, val start: Boolean)

  /**
   * Enabling an already permitted control changes nothing; a fresh enable sets a baseline so the
   * first observation only records the current request version.
   */
  fun enable() =
    if (permitted) this else copy(permitted = true, baselinePending = true)

  fun revoke() = copy(permitted = false, baselinePending = false)

  // Only a start request newer than the last consumed one, seen after the baseline, triggers a start.
  fun observe(startRequestVersion: Int, enabled: Boolean): Decision {
    if (!permitted) return Decision(this, false)
    val next = copy(
      baselinePending = false,
      consumedStartVersion = maxOf(consumedStartVersion, startRequestVersion),
    )
    /**
     * The start check uses the previous version and baseline flag, so a request already seen at
     * enable time never starts tracking.
     */
    return Decision(
      next,
      !baselinePending && enabled && startRequestVersion > consumedStartVersion,
    )
  }
}
