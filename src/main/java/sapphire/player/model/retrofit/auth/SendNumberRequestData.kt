/*
 * Bundles a nullable phone and device type with a non-null device id.
 */
package sapphire.player.model.retrofit.auth

class SendNumberRequestData {
    val phone: String?
    val device_type: String?
    val device_id: String

    /**
     * device_id falls back to a fixed string when callers omit it.
     */
    constructor(phone: String?, device_type: String?, device_id: String = "123") {
        this.phone = phone
        this.device_type = device_type
        this.device_id = device_id
    }
}
