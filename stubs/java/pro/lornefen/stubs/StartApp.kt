// Stand-in for the Android system that starts the app (stubs/): Robolectric hosts it here. Like the system, it
// creates the Application from the manifest, runs androidx.startup's InitializationProvider (Robolectric does not
// run providers by itself) and launches the launcher activity; then it writes what the screen shows to
// target/start-screen.png. Run with the stub API server up (README "Start"):
//   mvn -B test -Dtest=StartApp -Dlornefen.baseUrl=http://127.0.0.1:8080/
// Its name matches no test pattern, so `mvn test` leaves it out.
package pro.lornefen.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pro.lornefen.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pro.lornefen.app.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first screen settles once the session is restored (answers come on other threads).
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }
}
