/*
 * Request body naming a collection id and a page, either of which may be null.
 */
package sapphire.player.model.retrofit.collections

class CollectionRequest(var collection_id: Long?, var page: Int?)
