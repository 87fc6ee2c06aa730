package settings

import core.AppConfig

// The splash's base values from the settings' "splash": how many shapes, how tall, which colour
class SplashConfig(val density: Int, val height: Int, val color: Int) {
    companion object {
        fun current(): SplashConfig {
            val splash = AppConfig.instance.config.optJSONObject("splash")
            return SplashConfig(
                splash?.optInt("density", 20) ?: 20,
                splash?.optInt("height", 40) ?: 40,
                (splash?.optLong("color", 0xFFFFA000) ?: 0xFFFFA000).toInt()
            )
        }
    }
}
