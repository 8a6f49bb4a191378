// Start driver (host side: the README's start command; never app code). Robolectric is the app's host here:
// main() starts the replacement API server (stubs/host/.../server), then runs StartSession through JUnit under
// StartRunner (Robolectric, native graphics, AndroidKeyStoreStandIn installed before the Application is made).
// The session starts the manifest's MAIN/LAUNCHER activity as a launcher would, follows every activity
// the app starts as the system would (task stack, launch flags, results, finish, back), prints each screen as
// text, and reads a user's actions from stdin, one a line (blank lines and '#' comments are skipped):
//   tap TEXT|ID   type ID TEXT   back   menu TEXT   open URL   screen   shot FILE.png   quit
// (open URL: a link opened from outside the app, e.g. in the e-mail app: a VIEW intent the system resolves.)
// The phone's and its system's own steps: pick FILE (the picker app answers the app's pick), location LAT LNG,
// beacon [exit] UUID MAJOR MINOR (the radio, as AltBeacon reports a monitored region), wait SECONDS, referrer TEXT
// (the store's install-referrer service answers), jobs (the scheduler runs the scheduled jobs), widget add | widget
// (the launcher adds the app's widget / prints it), shortcut LABEL (the launcher opens a pinned shortcut),
// web URL [FIELD=VALUE …] (the shown web view goes to URL as a link, or its form sent with those fields, would),
// server METHOD PATH [BODY] (a change made on the replacement server, e.g. through its /stubs endpoints).
// Pages a web view is given (http/https) are loaded as a web view would, without running their scripts.
// (push KEY=VALUE …: a push as the push service delivers it, the Airship stand-in's broadcast with those extras; VALUE may
// be "quoted". notification TEXT: taps the posted notification whose title or text is TEXT, sending its content intent.)
// (TEXT of type ending in \n: the keyboard's Enter/action key is pressed after typing.)
// After each action it idles the main looper until the screen is stable and background threads are idle.
// The app's storage is kept between starts (system property stubs.start.data, set by stubs/start.sh), as on a phone.
package com.telrerix.eventsential.stubs

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.telrerix.eventsential.BuildConfig
import com.telrerix.eventsential.stubs.server.StubServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.pluginapi.config.GlobalConfigProvider
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.lang.reflect.Method
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlin.system.exitProcess

object StartDriver {
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            StubServer.ensureStarted() // also sets stubs.twitter.root for the Twitter stand-in
            // one request before Robolectric changes the JVM's security providers: JSSE sets itself up with the JDK's
            (URL(StubServer.apiRoot() + "/stubs/ping").openConnection() as HttpsURLConnection).run { connectTimeout = 5000; responseCode }
            // -Dstubs.start.inactive=10,20: the catalog lists these organizations as not active when the app starts
            System.getProperty("stubs.start.inactive")?.split(",")?.filter { it.isNotBlank() }?.forEach {
                StartHost.request("POST", "/stubs/organizations/${it.trim()}", "{\"isActive\": false}")
            }
        } catch (e: Exception) {
            System.err.println("[start] the replacement API server is not reachable on ${StubServer.apiRoot()}: $e" + (e.cause?.let { " ($it)" } ?: ""))
            exitProcess(1)
        }
        val result = JUnitCore().run(StartSession::class.java)
        for (f in result.failures) {
            System.out.flush()
            System.err.println("[start] the app stopped:")
            f.exception.printStackTrace()
        }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * Activity.finishAffinity() as the system does it: StartHost also finishes the activities below in the task (Robolectric's
 * own only marks this one). Named in src/test/resources/robolectric.properties, so tests and the start driver use it.
 */
@Implements(Activity::class)
class TaskShadowActivity : ShadowActivity() {
    var affinityFinished = false

    @Implementation
    override fun finishAffinity() {
        affinityFinished = true
        super.finishAffinity()
    }
}

/** Robolectric with a phone-sized screen; the manifest's Application when it is in the build. */
class StartRunner(klass: Class<*>) : RobolectricTestRunner(klass, defaultInjector().bind(GlobalConfigProvider::class.java, GlobalConfigProvider { config() }).build()) {
    companion object {
        private fun config(): Config {
            // the phone's parts that tests name in their own @Config: Play services with a location, the store's referrer service
            val b = Config.Builder().setQualifiers("w411dp-h891dp-xhdpi")
                .setShadows(ShadowPlayServicesAvailability::class.java, ShadowFusedLocationProvider::class.java,
                    ShadowGoogleApiClientBuilder::class.java, InstallReferrerStandIn::class.java)
                .setInstrumentedPackages("com.google.android.gms", "com.android.installreferrer")
            val manifest = loadBuildSystemApiProperties()?.getProperty("android_merged_manifest")?.let { File(it) }
            val appClass = manifest?.takeIf { it.exists() }?.readText()
                ?.let { Regex("<application[^>]*?android:name=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            if (appClass != null && runCatching { Class.forName(appClass, false, StartRunner::class.java.classLoader) }.isFailure) {
                println("[start] $appClass is not in the build: the app runs with android.app.Application")
                b.setApplication(Application::class.java)
            }
            return b.build()
        }
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // in the app's class loader, before the Application is created
        sandbox.bootstrappedClass<Any>(AndroidKeyStoreStandIn::class.java).getMethod("install").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

@RunWith(StartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartSession {
    /** The app's storage (databases, shared_prefs, files) kept in stubs.start.data between starts, as a device keeps it. */
    @Test
    fun session() {
        val saved = System.getProperty("stubs.start.data")?.let { File(it) }
        // the Application is made on first use: its data directory is filled before it opens the database
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(BuildConfig.APPLICATION_ID + "-dataDir").toFile()
        // the app's own folders; the host's files beside them (the key store's, the server's, the launcher's) are not the app's
        val appDirs = listOf("databases", "shared_prefs", "files")
        if (saved != null) for (d in appDirs) File(saved, d).takeIf { it.isDirectory }?.copyRecursively(File(dataDir, d), overwrite = true)
        var host: StartHost? = null
        try {
            // a phone's Bluetooth LE and picker app
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            PickedFilesStandIn.install()
            // the home screen keeps the app's widgets between starts too
            val widgets = saved?.let { File(it, "launcher-widgets") }?.takeIf { it.exists() }?.readLines()?.mapNotNull { it.toIntOrNull() }.orEmpty()
            host = StartHost(loadsPages = true, widgets = widgets)
            host.run()
        } finally {
            if (saved != null) {
                for (d in appDirs) {
                    File(saved, d).deleteRecursively()
                    File(dataDir, d).takeIf { it.exists() }?.copyRecursively(File(saved, d))
                }
                host?.let { File(saved, "launcher-widgets").writeText(it.widgets.joinToString("\n")) }
            }
        }
    }
}

/**
 * The system's part: activities, windows, input, the screen as text. Actions come from stdin, or from [actions] (tests);
 * [launchIntent] (tests) starts the app as a home-screen shortcut or a link would, instead of the launcher icon.
 */
class StartHost(private val actions: Iterator<String>? = null, private val launchIntent: Intent? = null, private val loadsPages: Boolean = false,
                widgets: List<Int> = emptyList()) {
    private class Entry(val intent: Intent, val cls: Class<out Activity>, val requestCode: Int, val caller: Entry?) {
        var controller: ActivityController<out Activity>? = null
        var result: Triple<Int, Int, Intent?>? = null // waiting for this entry: requestCode, resultCode, data
        val activity get() = controller?.get()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val interactive = System.console() != null
    private val stack = ArrayList<Entry>()
    private var resumed: Entry? = null
    private var toastsSeen = 0
    private var notificationsSeen = 0
    private var ended: String? = null

    /** The activity on top of the app's task. */
    val top: Activity? get() = resumed?.activity

    /** The intents that left the app (shares, e-mail, browser), in order. */
    val outside = ArrayList<Intent>()

    /** The app's pick waiting for the picker app: the activity and its request code. */
    private var picking: Pair<Activity, Int>? = null
    /** The widget configure activity the launcher started, and the widget's id; the widgets added. */
    private var configuring: Pair<Entry, Int>? = null
    val widgets = ArrayList(widgets)
    private var showWidgets = false
    /** Pages loaded into web views (the HTML last loaded for each URL), and the web views' cookies. */
    private val pages = java.util.WeakHashMap<WebView, Pair<String, String>>()
    private val cookies = java.net.CookieManager()

    companion object {
        private var current: StartHost? = null

        /** A request to the replacement server at API_ROOT + [path]; returns "STATUS body". */
        fun request(method: String, path: String, body: String?): String {
            val c = URL(StubServer.apiRoot() + path).openConnection() as HttpsURLConnection
            c.requestMethod = method
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val reply = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }
            return "${c.responseCode} ${reply.orEmpty()}"
        }
    }

    fun run() {
        // a relaunch in the same app (tests): the earlier run's task is gone, as after the user swiped it away
        current?.takeIf { it.app === app }?.let { old -> old.stack.toList().asReversed().forEach { old.remove(it) } }
        // a new app (tests) has its own data directory: FileProvider's static cache still holds an earlier app's roots
        if (current?.app !== app) (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        current = this
        val launch = launchIntent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.telrerix.eventsential.activity.AppLoaderActivity")
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Robolectric denies every permission until granted: grant the manifest's, as installing and accepting would
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*permissions.orEmpty())
        // widgets on the home screen from an earlier start: the launcher binds them again under their ids
        for (id in widgets) while (widgetProvider().let { (cls, layout) -> shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).createWidget(cls, layout) } < id) continue
        say("[start] API ${StubServer.apiRoot()}; launching ${launch.component?.className}")
        start(launch, -1)
        settleAndPrint()
        val input = System.`in`.bufferedReader()
        while (ended == null) {
            if (interactive && actions == null) { print("> "); System.out.flush() }
            val line = (if (actions != null) actions.takeIf { it.hasNext() }?.next() else input.readLine())?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (!interactive || actions != null) say("> $line")
            val (cmd, arg) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            val acted = when (cmd) {
                "tap" -> tap(arg)
                "type" -> arg.split(Regex("\\s+"), 2).let { type(it[0], it.getOrElse(1) { "" }) }
                "back" -> back()
                "open" -> { start(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1); true }
                "menu" -> menu(arg)
                "push" -> push(arg)
                "notification" -> notification(arg)
                "pick" -> pick(arg)
                "location" -> location(arg)
                "beacon" -> beacon(arg)
                "wait" -> arg.toDoubleOrNull()?.let { waitFor(it); true } ?: no("number of seconds")
                "referrer" -> referrer(arg)
                "jobs" -> jobs()
                "widget" -> widget(arg)
                "shortcut" -> shortcut(arg)
                "web" -> web(arg)
                "server" -> { arg.split(Regex("\\s+"), 3).let { say("[server: " + clip(runCatching { request(it[0], it.getOrElse(1) { "" }, it.getOrNull(2)) }.getOrElse { e -> "$e" }) + "]") }; false }
                "screen" -> true
                "shot" -> { shot(arg); false }
                "quit" -> break
                else -> { say("  ! actions: tap TEXT|ID, type ID TEXT, back, menu TEXT, open URL, push KEY=VALUE…, notification TEXT, pick FILE, " +
                    "location LAT LNG, beacon [exit] UUID MAJOR MINOR, wait SECONDS, referrer TEXT, jobs, widget [add], shortcut LABEL, " +
                    "web URL [FIELD=VALUE…], server METHOD PATH [BODY], screen, shot FILE.png, quit"); false }
            }
            if (acted) settleAndPrint()
        }
        say("[start] ${ended ?: "quit"}")
    }

    // ------------------------------------------------------------------ activities

    private fun start(intent: Intent, requestCode: Int) {
        val ours = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        val cls = ours?.let { runCatching { Class.forName(it, false, javaClass.classLoader).asSubclass(Activity::class.java) }.getOrNull() }
        if (cls == null) {
            say(if (ours != null) "[start] $ours is not in the build (scripts/left-out.txt)" else "[leaves the app: ${describe(intent)}]")
            if (ours == null) outside += intent
            val caller = resumed?.activity
            val inner = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: intent else intent
            if (requestCode >= 0 && caller != null && inner.action in setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK)) {
                picking = caller to requestCode
                say("[a picker app is open: pick FILE answers it, back cancels]")
            } else if (requestCode >= 0 && caller != null)
                shadowOf(caller).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_CANCELED, null)
            return
        }
        val mode = runCatching { app.packageManager.getActivityInfo(intent.component ?: android.content.ComponentName(app, ours!!), 0).launchMode }.getOrDefault(0)
        val f = intent.flags
        if (f and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && f and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.toList().forEach { remove(it) }
        }
        val singleTop = f and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP
        val clearTop = f and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
        val same = stack.indexOfLast { it.cls == cls }
        if (clearTop && same >= 0) {
            stack.drop(same + 1).forEach { remove(it) }
            if (singleTop || mode >= ActivityInfo.LAUNCH_SINGLE_TASK) return newIntent(stack[same], intent)
            remove(stack[same])
        } else if (singleTop && same >= 0 && same == stack.size - 1) {
            return newIntent(stack[same], intent)
        }
        stack += Entry(intent, cls, requestCode, resumed?.takeIf { requestCode >= 0 })
    }

    private fun newIntent(e: Entry, intent: Intent) {
        e.controller?.newIntent(intent) ?: run { stack[stack.indexOf(e)] = Entry(intent, e.cls, e.requestCode, e.caller) }
    }

    private fun remove(e: Entry) {
        stack.remove(e)
        val c = e.controller ?: return
        if (e === resumed) { c.pause(); resumed = null }
        c.stop().destroy()
    }

    /** The app's startActivity / finish since the last look, applied to the task. True if anything changed. */
    private fun follow(): Boolean {
        val si = Shadow.extract<ShadowInstrumentation>((RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation)
        fun list(name: String) = ShadowInstrumentation::class.java.getDeclaredField(name).apply { isAccessible = true }.get(si) as MutableList<*>
        val started = list("startedActivitiesForResults").toList().also { list("startedActivitiesForResults").clear(); list("startedActivities").clear() }
        for (s in started) (s as ShadowActivity.IntentForResult).let { start(it.intent, it.requestCode) }
        // finishAffinity(): the activities below it in the task finish too
        val below = stack.indexOfLast { e -> e.activity?.let { (Shadow.extract<Any>(it) as? TaskShadowActivity)?.affinityFinished } == true }
        val finishing = stack.filterIndexed { i, e -> e.activity?.isFinishing == true || i < below }
        for (e in finishing) {
            stack.remove(e)
            val c = e.controller ?: continue
            if (e === resumed) { c.pause(); resumed = null }
            val a = shadowOf(e.activity!!)
            if (e.requestCode >= 0 && e.caller != null && e.caller in stack) e.caller.result = Triple(e.requestCode, a.resultCode, a.resultIntent)
            // the launcher keeps the widget when its configure activity answers OK
            configuring?.takeIf { it.first === e }?.let { (_, id) ->
                configuring = null
                if (a.resultCode == Activity.RESULT_OK) { widgets += id; showWidgets = true } else say("[launcher: the widget was not added]")
            }
        }
        val changed = started.isNotEmpty() || finishing.isNotEmpty() || stack.lastOrNull() !== resumed
        showTop()
        finishing.forEach { it.controller?.stop()?.destroy() }
        return changed
    }

    /** Pauses and stops the covered activity, creates or restarts the top one (delivering its result). */
    private fun showTop() {
        val top = stack.lastOrNull() ?: run { ended = "no activity left in the app's task"; resumed = null; return }
        if (top === resumed) return
        val old = resumed
        old?.controller?.pause()
        val c = top.controller
        if (c == null) {
            @Suppress("UNCHECKED_CAST")
            top.controller = Robolectric.buildActivity(top.cls as Class<Activity>, top.intent).setup()
        } else {
            c.restart()
            top.result?.let { (rq, code, data) -> shadowOf(c.get()).internalCallDispatchActivityResult(null, rq, code, data) }
            top.result = null
            c.resume().visible()
        }
        resumed = top
        if (old != null && old in stack) old.controller?.saveInstanceState(Bundle())?.stop()
    }

    /** Idles the main looper (and lets background threads finish) until the screen stays the same. */
    private fun settle() {
        val until = System.currentTimeMillis() + 20_000
        var quiet = 0
        var last = ""
        while (ended == null && System.currentTimeMillis() < until) {
            val busy = busy()
            if (busy) { looper.idle(); Thread.sleep(20) } else looper.idleFor(Duration.ofMillis(100))
            val changed = follow() or (loadsPages && loadPages())
            draw()
            val now = if (ended == null) screen() else ""
            quiet = if (busy || changed || now != last) 0 else quiet + 100
            last = now
            if (quiet >= 2000) return
        }
        if (ended == null) say("[start] not settled after 20 s; running: " + busyThreads().joinToString { it.name })
    }

    /** Threads of the app that are running (e.g. a request in flight): not the server's, the JVM's or native graphics'. */
    private fun busy() = busyThreads().isNotEmpty()

    private fun busyThreads() = Thread.getAllStackTraces().keys.filter {
        it !== Thread.currentThread() && it.state == Thread.State.RUNNABLE && it.threadGroup?.name != "system" &&
            it.name !in setOf("main", "HTTP-Dispatcher", "RenderThread") && !it.name.startsWith("stub-server") && !it.name.startsWith("hwui") && !it.name.startsWith("surefire")
    }

    private fun frame() = looper.idleFor(Duration.ofMillis(20))

    private fun settleAndPrint() {
        settle()
        if (ended == null) say(screen())
        if (showWidgets) { showWidgets = false; say(widgetScreen()) }
        val toasts = shadowOf(app).shownToasts
        for (t in toasts.drop(toastsSeen)) say("toast: " + (field(Shadow.extract<Any>(t), "text") ?: ShadowToast.getTextOfLatestToast()))
        toastsSeen = toasts.size
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        for (n in posted.drop(notificationsSeen)) say("notification: " + clip(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)) + " — " + clip(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))
        notificationsSeen = posted.size
    }

    // ------------------------------------------------------------------ actions

    private fun tap(target: String): Boolean {
        val v = find(target, tapRoots()) ?: findInLists(target) ?: return no("\"$target\" on this screen")
        click(v)
        return true
    }

    /** A finger's tap on the view's centre (brought on screen first): the window dispatches it as it would a touch. */
    private fun click(v: View) {
        val clickable = generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable || it.hasOnClickListeners() }
        if (clickable != null && !clickable.isEnabled) return run { say("  ! \"${label(v)}\" is disabled") }
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        frame()
        val root = v.rootView
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        if (v.width == 0 || v.height == 0 || x !in 0f..root.width.toFloat() || y !in 0f..root.height.toFloat()) return run { (clickable ?: v).performClick() }
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(t, t, action, x, y, 0).also { root.dispatchTouchEvent(it) }.recycle()
    }

    private fun type(id: String, text: String): Boolean {
        val field = tapRoots().asSequence().flatMap { views(it) }.firstOrNull { it is EditText && idName(it) == id } as EditText?
            ?: return no("text field #$id")
        val enter = text.endsWith("\\n") // then the keyboard's action key (search, done, ...) is pressed
        field.requestFocus()
        field.setText(text.removeSuffix("\\n"))
        field.setSelection(field.text.length)
        if (enter) field.onEditorAction((field.imeOptions and EditorInfo.IME_MASK_ACTION).takeIf { it > EditorInfo.IME_ACTION_NONE } ?: EditorInfo.IME_ACTION_DONE)
        return true
    }

    private fun back(): Boolean {
        picking?.let { (caller, rq) -> picking = null; shadowOf(caller).internalCallDispatchActivityResult(null, rq, Activity.RESULT_CANCELED, null); return true }
        val (kind, root) = windows().lastOrNull() ?: return no("screen")
        when (kind) {
            "dialog" -> dialogOf(root)?.onBackPressed()
            "popup" -> for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            else -> resumed?.activity?.onBackPressed()
        }
        return true
    }

    private fun menu(title: String): Boolean {
        val top = resumed?.activity ?: return no("screen")
        val decor = top.window.decorView
        val menus = actionMenus(decor)
        for (m in menus) items(m).firstOrNull { same(it.title, title) }?.let {
            if (m is androidx.appcompat.view.menu.MenuBuilder) m.performItemAction(it, 0) else m.performIdentifierAction(it.itemId, 0)
            return true
        }
        for ((layout, drawer) in drawers(decor)) {
            val v = find(title, listOf(drawer), visibleRoot = false)
            layout.openDrawer(drawer, false)
            frame()
            // a row below the drawer's fold exists once its list is scrolled to it
            (v ?: findInLists(title, listOf(drawer)))?.let { click(it); return true }
            layout.closeDrawer(drawer, false)
            frame()
        }
        if (menus.isEmpty()) { // no action bar shows the options menu: ask the activity for it
            val m = PopupMenu(top, decor).menu
            if (top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) && top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m))
                items(m).firstOrNull { same(it.title, title) }?.let { top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it); return true }
        }
        return no("menu item \"$title\"")
    }

    private fun push(arg: String): Boolean {
        val intent = Intent("com.urbanairship.push.RECEIVED").setPackage(app.packageName)
        for (m in Regex("(\\w+)=(\"[^\"]*\"|\\S+)").findAll(arg)) intent.putExtra(m.groupValues[1], m.groupValues[2].removeSurrounding("\""))
        app.sendBroadcast(intent)
        return true
    }

    private fun notification(text: String): Boolean {
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        val n = posted.lastOrNull { n -> listOf(android.app.Notification.EXTRA_TITLE, android.app.Notification.EXTRA_TEXT).any { same(n.extras.getCharSequence(it), text) } }
            ?: return no("notification \"$text\" (posted: ${posted.joinToString { clip(it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)) }})")
        n.contentIntent.send()
        return true
    }

    /** The picker app answers the app's pick with [path], a file of this machine. */
    private fun pick(path: String): Boolean {
        val (caller, rq) = picking ?: return no("pick waiting for a picker app")
        val file = File(path).takeIf { it.isFile } ?: return no("file $path")
        picking = null
        shadowOf(caller).internalCallDispatchActivityResult(null, rq, Activity.RESULT_OK, Intent().setData(PickedFilesStandIn.uri(file)))
        return true
    }

    /** The phone's position, as the fused location provider gives it. */
    private fun location(arg: String): Boolean {
        val (lat, lng) = arg.split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: return no("LAT LNG")
        PlayServicesStandIn.location = android.location.Location("fused").apply { latitude = lat; longitude = lng }
        say("[location: $lat, $lng]")
        return false
    }

    /** The radio: the phone enters (or leaves) a monitored beacon region; AltBeacon tells the app's monitor notifiers. */
    private fun beacon(arg: String): Boolean {
        val words = arg.split(Regex("\\s+"))
        val exit = words[0] == "exit"
        val (uuid, major, minor) = words.drop(if (exit) 1 else 0).also { if (it.size != 3) return no("UUID MAJOR MINOR") }
        val beacons = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app)
        val region = beacons.monitoredRegions.firstOrNull {
            it.id1?.toString().equals(uuid, ignoreCase = true) && it.id2?.toString() == major && it.id3?.toString() == minor
        } ?: return no("monitored region $uuid $major $minor (monitored: ${beacons.monitoredRegions.joinToString { "${it.id1} ${it.id2} ${it.id3}" }.ifEmpty { "none" }})")
        beacons.monitoringNotifiers.forEach { if (exit) it.didExitRegion(region) else it.didEnterRegion(region) }
        return true
    }

    /** Time passes on the phone (the app's timers run). */
    private fun waitFor(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < until) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(50); follow() }
    }

    /** The store's install-referrer service answers the app's connection with [text]. */
    private fun referrer(text: String): Boolean {
        runCatching { InstallReferrerStandIn.deliver(text) }.onFailure { return no("waiting install-referrer connection (${it.message})") }
        return true
    }

    /**
     * The job scheduler runs the app's scheduled jobs, as when they are due, and waits for each to finish. AltBeacon's scan
     * jobs are left out: the radio is the host's (the beacon action).
     */
    private fun jobs(): Boolean {
        val scheduler = app.getSystemService(android.app.job.JobScheduler::class.java)
        val due = scheduler.allPendingJobs.filter { it.service.className.startsWith(BuildConfig::class.java.`package`!!.name + ".") }
            .takeIf { it.isNotEmpty() } ?: return no("scheduled job")
        for (info in due) {
            val cls = Class.forName(info.service.className, false, javaClass.classLoader).asSubclass(android.app.job.JobService::class.java)
            val service = Robolectric.buildService(cls).create().get()
            val constructor = android.app.job.JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
            val params = constructor.newInstance(*constructor.parameterTypes.map<Class<*>, Any?> {
                when (it) {
                    Int::class.javaPrimitiveType -> info.id
                    Boolean::class.javaPrimitiveType -> false
                    android.os.PersistableBundle::class.java -> info.extras
                    else -> null
                }
            }.toTypedArray()) as android.app.job.JobParameters
            val job = shadowOf(service)
            val working = service.onStartJob(params)
            val until = System.currentTimeMillis() + 30_000
            while (working && !job.isJobFinished && System.currentTimeMillis() < until) { looper.idle(); Thread.sleep(20) }
            say("[job ${info.id} ${cls.simpleName}: " + when {
                !working || job.isJobFinished && !job.isRescheduleNeeded -> "done"
                job.isJobFinished -> "failed; to be run again"
                else -> "still running after 30 s"
            } + "]")
            if (!info.isPeriodic) scheduler.cancel(info.id)
        }
        return true
    }

    /** "widget add": the launcher adds the app's widget as a home screen does; "widget": the home screen's widgets. */
    private fun widget(arg: String): Boolean {
        if (arg.isBlank()) return run { say(widgetScreen()); false }
        if (arg != "add") return no("widget action $arg (widget add | widget)")
        val (cls, layout, configure) = widgetProvider()
        val id = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).createWidget(cls, layout)
        if (configure == null) return run { widgets += id; showWidgets = true; true }
        start(Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id), -1)
        configuring = stack.last() to id
        return true
    }

    /** The app's widget provider (the manifest's APPWIDGET_UPDATE receiver), its info's initial layout and configure activity. */
    private fun widgetProvider(): Triple<Class<android.appwidget.AppWidgetProvider>, Int, String?> {
        val provider = app.packageManager.queryBroadcastReceivers(Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName),
            PackageManager.GET_META_DATA).first().activityInfo
        val xml = app.resources.getXml(provider.metaData.getInt(android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) continue
        val ns = "http://schemas.android.com/apk/res/android"
        @Suppress("UNCHECKED_CAST")
        return Triple(Class.forName(provider.name, false, javaClass.classLoader) as Class<android.appwidget.AppWidgetProvider>,
            xml.getAttributeResourceValue(ns, "initialLayout", 0), xml.getAttributeValue(ns, "configure"))
    }

    private fun widgetScreen(): String {
        val out = arrayListOf("== home screen: ${widgets.size} widget(s) of the app ==")
        for (id in widgets) {
            out += "  widget #$id:"
            walk(shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(id), out, "    ", null)
        }
        return out.joinToString("\n")
    }

    /** The launcher opens the pinned shortcut [label] (a shortcut's intent starts a new task, clearing the app's). */
    private fun shortcut(label: String): Boolean {
        val pinned = app.getSystemService(android.content.pm.ShortcutManager::class.java).pinnedShortcuts
        val shortcut = pinned.firstOrNull { same(it.shortLabel, label) || same(it.longLabel, label) }
            ?: return no("pinned shortcut \"$label\" (pinned: ${pinned.joinToString { clip(it.shortLabel) }.ifEmpty { "none" }})")
        start(Intent(shortcut.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK), -1)
        return true
    }

    /** The shown web view goes to URL as a link on its page would, or sends its form with the FIELD=VALUE pairs. */
    private fun web(arg: String): Boolean {
        val view = tapRoots().asSequence().flatMap { views(it) }.filterIsInstance<WebView>().firstOrNull() ?: return no("web view")
        val words = arg.trim().split(Regex("\\s+"))
        val form = words.drop(1).joinToString("&") { f -> f.split("=", limit = 2).joinToString("=") { java.net.URLEncoder.encode(it, "UTF-8") } }
        navigate(view, words[0], form.ifEmpty { null })
        return true
    }

    /** A web view going to [url]: the app's client may take a link (not a form sent), as on a phone; else the page loads. */
    private fun navigate(view: WebView, url: String, form: String?) {
        val client = Shadow.extract<ShadowWebView>(view).webViewClient
        if (form == null && client?.shouldOverrideUrlLoading(view, object : android.webkit.WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }) == true) return
        view.loadUrl(url)
        load(view, url, emptyMap(), form)
    }

    /** Web views given an http(s) page since the last look load it, as a web view would. True if any did. */
    private fun loadPages(): Boolean {
        val given = windows().flatMap { views(it.second).filterIsInstance<WebView>().toList() }.mapNotNull { v ->
            Shadow.extract<ShadowWebView>(v).let { s -> s.lastLoadedUrl?.takeIf { it.startsWith("http") && pages[v]?.first != it }?.let { Triple(v, it, s.lastAdditionalHttpHeaders.orEmpty()) } }
        }
        given.forEach { (v, url, headers) -> load(v, url, headers, null) }
        return given.isNotEmpty()
    }

    /** Fetches [url] (POSTing [form] if given) with the web view's cookies; redirects go through [navigate]; the client hears the page finish. */
    private fun load(view: WebView, url: String, headers: Map<String, String>, form: String?) {
        val client = Shadow.extract<ShadowWebView>(view).webViewClient
        client?.onPageStarted(view, url, null)
        val page = runCatching {
            val uri = java.net.URI(url)
            val c = URL(url).openConnection() as java.net.HttpURLConnection
            c.instanceFollowRedirects = false
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            cookies.get(uri, emptyMap()).forEach { (k, v) -> v.forEach { c.addRequestProperty(k, it) } }
            if (form != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(form.toByteArray()) }
            }
            cookies.put(uri, c.headerFields.filterKeys { it != null })
            c.getHeaderField("Location")?.takeIf { c.responseCode in 300..399 }?.let { return navigate(view, uri.resolve(it).toString(), null) }
            (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()
        }.getOrElse { "(not loaded: $it)" }
        pages[view] = url to page
        client?.onPageFinished(view, url)
        Shadow.extract<ShadowWebView>(view).webChromeClient?.onProgressChanged(view, 100)
        // a page that sends itself on (location.replace / location.href): the one script this web view runs
        Regex("location(?:\\.href\\s*=|\\.replace\\()\\s*['\"]([^'\"]+)").find(page)?.let { navigate(view, it.groupValues[1], null) }
    }

    /** A loaded page as text: its scripts and styles left out, its fields as {name}, its buttons as [text]. */
    private fun pageText(html: String) = Html.fromHtml(html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), "")
        .replace(Regex("(?i)<input(?![^>]*hidden)[^>]*name=['\"]([^'\"]*)[^>]*>"), "{\$1}")
        .replace(Regex("(?is)<button[^>]*>(.*?)</button>"), "[\$1]"), 0)

    private fun shot(name: String) {
        val bitmap = draw() ?: return run { no("screen") }
        val file = File(name).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("[shot: $file ${bitmap.width}x${bitmap.height}]")
    }

    private var frameBitmap: Bitmap? = null

    /** Draws the top activity's window and its dialogs and popups as the display would (this also runs views' scroll animations). */
    private fun draw(): Bitmap? {
        val decor = resumed?.activity?.window?.decorView ?: return null
        val w = decor.width.coerceAtLeast(1)
        val h = decor.height.coerceAtLeast(1)
        val bitmap = frameBitmap?.takeIf { it.width == w && it.height == h } ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { frameBitmap = it }
        bitmap.eraseColor(0)
        val canvas = Canvas(bitmap)
        for ((kind, root) in windows()) {
            if (kind == "dialog") canvas.drawColor(0x99000000.toInt())
            val at = Rect()
            val lp = root.layoutParams as? WindowManager.LayoutParams
            if (kind != "screen" && lp != null) Gravity.apply(lp.gravity, root.width, root.height, Rect(0, 0, w, h), lp.x, lp.y, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun no(what: String): Boolean { say("  ! no $what"); return false }

    // ------------------------------------------------------------------ windows and views

    /** The top activity's window, then its dialogs and popups, bottom to top. */
    private fun windows(): List<Pair<String, View>> {
        val top = resumed?.activity ?: return emptyList()
        val decor = top.window.decorView
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = field(global, "mViews") as List<View>
        return listOf("screen" to decor) + roots.filter {
            it !== decor && it.visibility == View.VISIBLE && it.isAttachedToWindow && activityOf(it.context) === top
        }.map { (if (dialogOf(it) != null) "dialog" else "popup") to it }
    }

    private fun dialogOf(root: View): Dialog? = ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.window?.peekDecorView() === root }

    /** Where a tap can land: the top window, or every window down to the topmost dialog. */
    private fun tapRoots(): List<View> {
        val all = windows().reversed()
        val modal = all.indexOfFirst { it.first == "dialog" }
        return (if (modal >= 0) all.take(modal + 1) else all).map { it.second }
    }

    private fun activityOf(c: Context?): Activity? = when (c) {
        is Activity -> c
        is ContextWrapper -> activityOf(c.baseContext)
        else -> null
    }

    /** Views a user sees: visible all the way down, not on another page of a pager. */
    private fun views(root: View, visibleRoot: Boolean = true): Sequence<View> = sequence {
        if (visibleRoot && (root.visibility != View.VISIBLE || offPage(root))) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    private fun offPage(v: View): Boolean {
        val p = v.parent as? ViewGroup ?: return false
        val pager = generateSequence<Class<*>>(p.javaClass) { it.superclass }.any { it.name == "androidx.viewpager.widget.ViewPager" } ||
            p is RecyclerView && isPager(p)
        val left = v.left - p.scrollX
        return pager && (left >= p.width || left + v.width <= 0)
    }

    private fun isPager(rv: RecyclerView) = rv.parent?.javaClass?.name == "androidx.viewpager2.widget.ViewPager2"

    private fun find(target: String, roots: List<View>, visibleRoot: Boolean = true): View? {
        for (root in roots) {
            val hits = views(root, visibleRoot).mapNotNull { v ->
                val text = (v as? TextView)?.text?.toString()?.trim()
                when {
                    text == target -> 0
                    same(text, target) -> 1
                    text != null && (text.lines().any { same(it, target) } || same(clip(text), target)) -> 2 // one line of it, or as printed
                    same(v.contentDescription, target) -> 3
                    idName(v) == target -> 4
                    else -> null
                }?.let { it to v }
            }.toList()
            hits.minByOrNull { it.first }?.let { return it.second }
        }
        return null
    }

    /** Rows not on screen: scrolls each list from its start, as a user would, until the text shows. */
    private fun findInLists(target: String, roots: List<View> = tapRoots()): View? {
        val lists = roots.flatMap { root -> views(root).filter { it is AbsListView || it is RecyclerView && !isPager(it) }.toList() }
        for (list in lists) {
            if (list is RecyclerView) list.scrollToPosition(0) else (list as AbsListView).setSelection(0)
            frame()
            repeat(500) {
                find(target, listOf(list))?.let { return it }
                when {
                    list is RecyclerView && list.canScrollVertically(1) -> list.scrollBy(0, list.height / 2)
                    list is RecyclerView && list.canScrollHorizontally(1) -> list.scrollBy(list.width / 2, 0)
                    list is AbsListView && list.canScrollList(1) -> list.scrollListBy(list.height / 2)
                    else -> return@repeat
                }
                frame()
            }
        }
        return null
    }

    private fun actionMenus(root: View): List<Menu> = views(root).mapNotNull {
        when (it) {
            is androidx.appcompat.widget.ActionMenuView -> it.menu
            is android.widget.ActionMenuView -> it.menu
            else -> null
        }
    }.toList()

    private fun items(m: Menu): List<MenuItem> = (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }

    /** Closed drawers of the screen's DrawerLayouts. */
    private fun drawers(root: View): List<Pair<DrawerLayout, View>> = views(root).filterIsInstance<DrawerLayout>().flatMap { dl ->
        (0 until dl.childCount).map { dl.getChildAt(it) }
            .filter { (it.layoutParams as DrawerLayout.LayoutParams).gravity != 0 && !dl.isDrawerOpen(it) }
            .map { dl to it }
    }.toList()

    // ------------------------------------------------------------------ the screen as text

    fun screen(): String {
        val top = resumed?.activity ?: return "(no screen)"
        val title = (top as? AppCompatActivity)?.supportActionBar?.title ?: top.actionBar?.title ?: top.title
        val out = ArrayList<String>()
        out += "== ${top.javaClass.simpleName} · ${clip(title)} =="
        out += "task: " + stack.joinToString(" > ") { it.cls.simpleName }
        actionMenus(top.window.decorView).flatMap { items(it) }.takeIf { it.isNotEmpty() }
            ?.let { out += "menu: " + it.joinToString(" | ") { i -> clip(i.title) } }
        drawers(top.window.decorView).forEach { (_, d) ->
            out += "drawer: " + views(d, visibleRoot = false).filterIsInstance<TextView>().map { clip(it.text) }.filter { it.isNotEmpty() }.joinToString(" | ")
        }
        for ((kind, root) in windows()) {
            if (kind != "screen") out += "-- $kind --"
            walk(root, out, "  ", title?.toString())
        }
        return out.joinToString("\n")
    }

    private fun walk(v: View, out: MutableList<String>, indent: String, title: String?) {
        if (v.visibility != View.VISIBLE || offPage(v)) return
        when {
            v is androidx.appcompat.widget.ActionMenuView || v is android.widget.ActionMenuView -> {}
            v is EditText || v is CompoundButton -> out += indent + label(v)
            v is TextView -> {
                val toolbarTitle = v.parent is androidx.appcompat.widget.Toolbar || v.parent is android.widget.Toolbar
                if (v.text.isNotBlank() && !(toolbarTitle && v.text.toString() == title)) out += indent + label(v)
            }
            v is AbsListView || v is RecyclerView && !isPager(v) -> {
                val vg = v as ViewGroup
                val total = (v as? AbsListView)?.count ?: (v as RecyclerView).adapter?.itemCount ?: 0
                val rows = (0 until vg.childCount).map { vg.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
                out += indent + "list${idName(v)?.let { " #$it" } ?: ""} ($total rows" + (if (rows.size < total) ", ${rows.size} on screen" else "") + "):"
                rows.forEach { row -> out += "$indent  - " + views(row).filter { it is TextView && it.text.isNotBlank() }.joinToString(" | ") { label(it) }.ifEmpty { "(row)" } }
            }
            v is WebView -> {
                val s = Shadow.extract<ShadowWebView>(v)
                val html = s.lastLoadDataWithBaseURL?.data ?: s.lastLoadData?.data
                val page = pages[v]?.takeIf { (url, _) -> url == s.lastLoadedUrl || s.lastLoadedUrl.orEmpty().startsWith("javascript:") }
                out += indent + "web: " + clip(page?.let { "${it.first} / " + pageText(it.second) } ?: if (html != null) Html.fromHtml(html, 0) else s.lastLoadedUrl).ifEmpty { "(blank)" }
            }
            v is ProgressBar -> if (v.isIndeterminate) out += "$indent(loading)"
            else -> {
                val before = out.size
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out, indent, title)
                if (out.size == before && v.hasOnClickListeners()) out += indent + label(v)
            }
        }
    }

    /** "text", "[button]", "[x] checkbox", "{#field: "value"}", "[#icon]". */
    private fun label(v: View): String = when (v) {
        is EditText -> {
            val value = if (v.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD) "•".repeat(v.length()) else clip(v.text)
            "{${idName(v)?.let { "#$it" } ?: "field"}: \"$value\"" + (if (v.text.isEmpty() && v.hint != null) " hint \"${clip(v.hint)}\"" else "") + "}"
        }
        is CompoundButton -> "[${if (v.isChecked) "x" else " "}] ${clip(v.text)}"
        is TextView -> if (v is android.widget.Button || v.hasOnClickListeners()) "[${clip(v.text)}]" else clip(v.text)
        else -> "[" + (v.contentDescription?.let { clip(it) } ?: idName(v)?.let { "#$it" } ?: v.javaClass.simpleName) + "]"
    }

    // ------------------------------------------------------------------ helpers

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id == 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun same(a: CharSequence?, b: String) = a != null && a.toString().trim().equals(b.trim(), ignoreCase = true)

    private fun clip(s: CharSequence?): String {
        val t = (s ?: "").toString().replace(Regex("\\s*\n\\s*"), " / ").replace(Regex("\\s+"), " ").trim()
        return if (t.length > 160) t.take(159) + "…" else t
    }

    private fun describe(i: Intent): String {
        val inner = if (i.action == Intent.ACTION_CHOOSER) i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: i else i
        return listOfNotNull(inner.action, inner.dataString, inner.type, inner.extras?.keySet()?.joinToString(",", "extras ")).joinToString(" ")
    }

    private fun field(o: Any, name: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            runCatching { return c.getDeclaredField(name).apply { isAccessible = true }.get(o) }
            c = c.superclass
        }
        return null
    }

    private fun say(s: String) { println(s); System.out.flush() }
}
