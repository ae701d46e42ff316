/*
 * Declares a class with no properties, so its instances carry no data.
 */
package sapphire.player.model.translation

class MainTranslationResponse
