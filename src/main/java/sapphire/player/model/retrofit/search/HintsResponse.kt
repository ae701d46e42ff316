/*
 * Holds a non-null ArrayList of hint strings under the property list.
 */
package sapphire.player.model.retrofit.search

import java.util.ArrayList

class HintsResponse(
    val list: ArrayList<String>,
)
