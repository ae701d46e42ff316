@file:JvmName("AppKt")

package sapphire.player.generals

/**
 * This is resolved on first access, so it must not be read before App.onCreate assigns App.prefs.
 */
val prefs: Prefs by lazy { App.prefs }
