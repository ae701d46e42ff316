// Stand-in for ExoPlayer's extension-cast SessionAvailabilityListener, which no registry here
// serves: told when a cast session becomes available or goes away.
package com.google.android.exoplayer2.ext.cast

interface SessionAvailabilityListener {
    fun onCastSessionAvailable()
    fun onCastSessionUnavailable()
}
