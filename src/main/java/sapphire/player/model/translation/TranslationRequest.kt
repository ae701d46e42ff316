/*
 * Holds one required page string, which is set once through the constructor.
 */
package sapphire.player.model.translation

class TranslationRequest(
    val page: String
)
