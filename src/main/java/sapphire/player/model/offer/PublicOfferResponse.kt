/*
 * Carries a single nullable link, the only field of this response type.
 */
package sapphire.player.model.offer

data class PublicOfferResponse (
    val link:String?
)
