/*
 * Maps numeric registration error codes to Russian user-facing messages, with REQUEST_SUCCESS
 * naming code 0.
 */
package sapphire.player.network

class RegistrationErrors {
    companion object {
        const val REQUEST_SUCCESS = 0

        /**
         * Codes 1 to 7 each have their own message; any other value, including 0 and negative
         * codes, returns the no-error text.
         */
        fun getDescription(errorCode: Int): String = when (errorCode) {
            1 -> "Произошла неизвестная ошибка, регистрация не удалась."
            2 -> "Для этого Client ID регистрация запрещена."
            3 -> "Исчерпан лимит регистраций с одного IP адреса."
            4 -> "Некорректное значение auto_activation_period."
            5 -> "Некорректный номер телефона."
            6 -> "На этот номер телефона уже производилась регистрация ранее."
            7 -> "Для регистрации должен быть передан номер телефона или device_uid."
            else -> "Нет ошибки."
        }
    }
}
