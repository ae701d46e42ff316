/*
 * Holds a mutable list of users that starts out empty.
 */
package sapphire.player.model.cowatchers

import sapphire.player.model.main.User

class Cowatchers {
    var cowatchers  : List<User> = emptyList()
}
