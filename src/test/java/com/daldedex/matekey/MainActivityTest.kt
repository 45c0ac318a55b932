/*
 * Runs MainActivity under Robolectric and checks each screen job end to end: theme persistence,
 * key creation, selection and removal, import, export and signing. Each test starts from cleared
 * DataStore settings and a fully set-up activity. Results that arrive asynchronously are awaited
 * with until, which idles the main looper so that flow collectors and coroutine resumptions posted
 * there can run. Document pickers are answered by delivering a result to the activity's next
 * started request, so a signing run answers twice in order: the source APK, then the output file.
 */
package com.daldedex.matekey

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.android.apksig.ApkVerifier
import com.daldedex.matekey.utils.KeyInfo
import com.daldedex.matekey.utils.KeyStoreHelper
import com.daldedex.matekey.viewmodel.dataStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Test APK from the build output, used as the file to be signed.
     */
    private val apk = Uri.fromFile(File("target/resources.apk"))

    @Before fun start() {
        // Cleared before the activity starts, so it reads no theme or keys left behind by an
        // earlier test.
        editSettings { it.clear() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun restart() {
        // A full teardown followed by a new activity with no retained view model, so the new
        // instance reads its state from DataStore again.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Off the main thread, with the main looper idled: a DataStore read running on it may hold the lock. */
    private fun editSettings(change: (MutablePreferences) -> Unit) {
        val edit = CoroutineScope(Dispatchers.IO).async { RuntimeEnvironment.getApplication().dataStore.edit(change) }
        until { edit.isCompleted }
    }

    private fun until(done: () -> Boolean) {
        // Up to 500 rounds of about 20 ms each, roughly ten seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun <T : View> view(id: Int): T = activity.requireViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun status() = view<TextView>(R.id.status).text.toString()
    /**
     * Labels of the key radio buttons, in list order.
     */
    private fun keys() = view<RadioGroup>(R.id.keys).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
    private fun select(index: Int) = view<RadioGroup>(R.id.keys).getChildAt(index).performClick()
    /**
     * Reads isLightTheme from the applied theme, to tell which setTheme branch onCreate took.
     */
    private fun isLight() = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.isLightTheme)).getBoolean(0, false)
    private fun keyFile(alias: String) = File(activity.filesDir, "$alias.jks")

    /**
     * Answers the next pending startActivityForResult with RESULT_OK and the URI; each call takes
     * the next request, so successive calls answer chained pickers.
     */
    private fun answer(uri: Uri) = shadowOf(activity).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun createKey(alias: String) {
        mapOf(R.id.alias to alias, R.id.store_pass to "storepass", R.id.key_pass to "keypass",
            R.id.cn to "Test", R.id.org to "Org", R.id.ou to "Unit", R.id.country to "CN").forEach { (id, text) -> type(id, text) }
        click(R.id.create)
        // Waits for either the success status or the failure status, so callers can assert which
        // one appeared.
        until { status() == "密钥创建成功: $alias.jks" || status().startsWith("创建失败") }
    }

    @Test fun startShowsSavedThemeAndKeys() {
        // One stored key in the JSON shape read under "keys"; the file need not exist for it to be
        // listed.
        val json = """[{"alias":"a","password":"p","keyPassword":"p","validityYears":1,"commonName":"","organization":"","organizationalUnit":"","country":"","filePath":"/x/a.jks"}]"""
        editSettings { it[stringPreferencesKey("theme")] = "DARK"; it[stringPreferencesKey("keys")] = json }
        // This must hold on the first start and again after a restart, which shows both values
        // come from DataStore.
        val shown = { keys() == listOf("a (a.jks)") && !isLight() && view<RadioButton>(R.id.theme_dark).isChecked }
        until(shown)
        restart()
        until(shown)
    }

    @Test fun themeChoiceAppliesAndHoldsAfterRestart() {
        // Each switch recreates the activity; the final dark mode must survive a full restart.
        click(R.id.theme_light)
        until { isLight() && view<RadioButton>(R.id.theme_light).isChecked }
        click(R.id.theme_dark)
        until { !isLight() }
        restart()
        until { !isLight() && view<RadioButton>(R.id.theme_dark).isChecked }
    }

    @Test fun createWritesKeyStoreListsItAndStatusClears() {
        createKey("a")
        assertEquals(listOf("a (a.jks)"), keys())
        assertTrue(KeyStoreHelper.validateKeyStore(keyFile("a").path, "storepass"))
        assertEquals(View.GONE, view<View>(R.id.progress).visibility)
        click(R.id.status)
        until { status().isEmpty() }
        // This alias points into a missing directory under filesDir, so creation fails and the
        // list still holds only a.
        createKey("no/such/dir")
        assertTrue(status(), status().startsWith("创建失败: "))
        assertEquals(listOf("a (a.jks)"), keys())
    }

    @Test fun tapSelectsTheKeyThatRemovalTakesAndItsFileStays() {
        createKey("a")
        createKey("b")
        assertEquals(listOf("a (a.jks)", "b (b.jks)"), keys())
        // No key is selected yet, so the removal is refused with a toast.
        click(R.id.remove)
        assertEquals("请先选择密钥", ShadowToast.getTextOfLatestToast())
        select(1)
        click(R.id.remove)
        until { keys() == listOf("a (a.jks)") }
        // Removal drops the list entry but leaves the keystore file on disk.
        assertTrue(keyFile("b").exists())
    }

    @Test fun importAddsCopiedKeyStoreOnlyWithRightPassword() {
        // A PKCS12 store outside filesDir, made directly by KeyStoreHelper, serves as the picked
        // file.
        val source = File(activity.cacheDir, "ext.p12")
        KeyStoreHelper.createKey(source, KeyInfo("ext", "storepass", "keypass", 1, "Test", "Org", "Unit", "CN", source.path))
        type(R.id.alias, "ext")
        // The first attempt uses a wrong password, so it must show the failure toast and add no
        // entry.
        type(R.id.store_pass, "wrong")
        click(R.id.import_key)
        answer(Uri.fromFile(source))
        until { ShadowToast.getTextOfLatestToast() == "导入失败: 密码错误或文件无法读取" }
        assertEquals(emptyList<String>(), keys())
        type(R.id.store_pass, "storepass")
        click(R.id.import_key)
        answer(Uri.fromFile(source))
        until { keys() == listOf("ext (ext.p12)") }
        // The copy in filesDir matches the source byte for byte and keeps the .p12 name.
        assertArrayEquals(source.readBytes(), File(activity.filesDir, "ext.p12").readBytes())
    }

    @Test fun exportCopiesSelectedKeyToDownloads() {
        createKey("a")
        select(0)
        click(R.id.export)
        until { status() == "已导出至: Download/MateKey/key/a.jks" }
        val exported = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MateKey/key/a.jks")
        assertArrayEquals(keyFile("a").readBytes(), exported.readBytes())
        // With the source file gone, the same export must report the missing-file status.
        keyFile("a").delete()
        click(R.id.export)
        until { status() == "源文件不存在" }
    }

    @Test fun signsPickedApkUnderTickedSchemes() {
        createKey("a")
        select(0)
        // With v3 unticked, the output must verify under v1 and v2 and fail v3.
        view<CheckBox>(R.id.v3).isChecked = false
        val output = File(activity.cacheDir, "signed.apk")
        click(R.id.sign)
        answer(apk)
        answer(Uri.fromFile(output))
        until { status() == "签名成功！" }
        val result = ApkVerifier.Builder(output).setMinCheckedPlatformVersion(21).build().verify()
        assertEquals(listOf(true, true, true, false), listOf(result.isVerified,
            result.isVerifiedUsingV1Scheme, result.isVerifiedUsingV2Scheme, result.isVerifiedUsingV3Scheme))
        // Deleting the store makes the second run fail while the key is still selected.
        keyFile("a").delete()
        click(R.id.sign)
        answer(apk)
        answer(Uri.fromFile(output))
        until { status() == "签名失败: 密钥文件不存在" }
    }
}
