/*
 * Wraps one private SharedPreferences file with typed properties for the token, language, device
 * type, flags, playback position and progress period. MovieBlock and UserProfile are stored as
 * Gson JSON strings. Getters read the file on every access, so nothing is cached in this object.
 * Setters write asynchronously with apply, while removeToken writes synchronously with commit.
 */
package sapphire.player.generals

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import sapphire.player.model.movie.MovieBlock
import sapphire.player.model.user.UserProfile

/**
 * Suppresses the lint warning about edit() calls; every edit here ends in apply or commit.
 */
@SuppressLint("CommitPrefEdits")
class Prefs(context: Context) {

    private val APP_PREF = "app-player-prefs"

    val prefs: SharedPreferences = context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE)

    private val AUTH_TOKEN = "auth_token"
    private val LANG = "lang"
    private val DEVICE_TYPE = "device_type"

    private val FIRST_ENTRANCE = "first_entrance"

    private val BLOCK_CHOSEN = "block_chosen"
    private val BLOCK = "block"

    private val MOVIE_PROGRESS_PERIOD = "movie_progress_period"
    private val CUR_POS = "current_position"
    private val USER = "user"
    private val PUBLIC_OFFER_ACCEPTED = "public_offer_accepted"

    fun removeToken() {
        // commit blocks until the write is stored, unlike the apply used by the setters.
        prefs.edit().remove(AUTH_TOKEN).commit()
    }

    /**
     * Null when no token has been saved. Assigning null removes the key, as putString does with a
     * null value.
     */
    var token
        get() = prefs.getString(AUTH_TOKEN, null)
        set(token) {
            prefs.edit().putString(AUTH_TOKEN, token).apply()
        }

    /**
     * Falls back to C.LANG_RU both when the key is missing and when it is stored as null.
     */
    var lang
        get() = prefs.getString(LANG, C.LANG_RU) ?: C.LANG_RU
        set(lang) {
            prefs.edit().putString(LANG, lang).apply()
        }

    /**
     * Empty string, not null, when no device type has been stored.
     */
    var device
        get() = prefs.getString(DEVICE_TYPE, "")
        set(device) {
            prefs.edit().putString(DEVICE_TYPE, device).apply()
        }

    /**
     * True until a caller stores false, so a fresh install reads as a first launch.
     */
    var isFirstLaunch
        get() = prefs.getBoolean(FIRST_ENTRANCE, true)
        set(firstLaunch) {
            prefs.edit().putBoolean(FIRST_ENTRANCE, firstLaunch).apply()
        }

    /**
     * One shared position in the file, not one per movie; zero until a value is stored.
     */
    var currentPos
        get() = prefs.getLong(CUR_POS, 0)
        set(value) {
            prefs.edit().putLong(CUR_POS, value).apply()
        }

    var blockChosen
        get() = prefs.getBoolean(BLOCK_CHOSEN, false)
        set(chosen) {
            prefs.edit().putBoolean(BLOCK_CHOSEN, chosen).apply()
        }

    /**
     * False until a caller records acceptance.
     */
    var publicOfferAccepted
        get() = prefs.getBoolean(PUBLIC_OFFER_ACCEPTED, false)
        set(accepted) {
            prefs.edit().putBoolean(PUBLIC_OFFER_ACCEPTED, accepted).apply()
        }

    /**
     * Each read and write creates a new Gson instance and parses or serializes the whole block.
     */
    var block: MovieBlock
        get() = Gson().fromJson(prefs.getString(BLOCK, ""), MovieBlock::class.java)
        set(block) {
            prefs.edit().putString(BLOCK, Gson().toJson(block)).apply()
        }

    var sendMovieProgressPeriod
        get() = prefs.getInt(MOVIE_PROGRESS_PERIOD, 5).coerceAtLeast(5)
        set(value) {
            prefs.edit().putInt(MOVIE_PROGRESS_PERIOD, value).apply()
        }

    /**
     * Overwrites any earlier profile.
     */
    fun setUserProfile(profile: UserProfile) {
        prefs.edit().putString(USER, Gson().toJson(profile)).apply()
    }

    /**
     * A missing key and an empty string both give null. Any other stored text is parsed as JSON
     * into UserProfile.
     */
    fun getUserProfile(): UserProfile? =
        prefs.getString(USER, "")?.let { if (it.isEmpty()) null else Gson().fromJson(it, UserProfile::class.java) }

}
