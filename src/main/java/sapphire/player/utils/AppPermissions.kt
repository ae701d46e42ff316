/*
 * Pairs each permission kind with an integer code in arg, and getValueByInt maps a code back to
 * its kind.
 */
package sapphire.player.utils

enum class AppPermissions(val arg: Int) {
    Storage(100),
    GeoLocation(101),
    Camera(102),
    PhoneState(103);
    companion object {
        fun getValueByInt(value: Int): AppPermissions {
            // Codes outside 100-103 fall back to Storage.
            return when(value){
                100 -> Storage
                101 -> GeoLocation
                102 -> Camera
                103 -> PhoneState
                else -> Storage
            }
        }
    }
}
