/*
 * Wraps one nullable Long service_id as its only field.
 */
package sapphire.player.model.service

class ServiceId(
    val service_id: Long?
)
