/*
 * Wraps any request payload in a single mutable params field.
 */
package sapphire.player.model.retrofit.base

class BaseRequestData<T> (var params: T)
