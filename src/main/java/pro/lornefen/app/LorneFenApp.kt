/*
 * Builds the single AppContainer at process start; other code can read it but cannot reassign it.
 */
package pro.lornefen.app

import android.app.Application
import pro.lornefen.app.data.di.AppContainer

class LorneFenApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
