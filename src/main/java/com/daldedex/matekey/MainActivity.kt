/*
 * Drives the app's single screen: theme, key list, status line and progress bar are filled from
 * MainViewModel flows, and button taps become view-model calls. The view model is handed to each
 * recreated instance through onRetainNonConfigurationInstance, so a theme switch keeps the same
 * flows and state. All collectors run in a MainScope that onDestroy cancels. Signing chains two
 * document pickers, first the source APK and then the output document: the first result waits in
 * apkUri, and the key used is whichever one is selected when the second result arrives.
 */
package com.daldedex.matekey

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.daldedex.matekey.ui.theme.ThemeMode
import com.daldedex.matekey.utils.KeyInfo
import com.daldedex.matekey.utils.KeyStoreHelper
import com.daldedex.matekey.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's one screen: every job runs from here through MainViewModel. */
class MainActivity : Activity() {
    /**
     * Main-thread scope for every flow collector and for the import job; cancelling it in
     * onDestroy stops an old instance from writing into its views.
     */
    private val scope = MainScope()
    private lateinit var vm: MainViewModel
    /**
     * The mode this instance was built with; later themeMode emissions are compared against it to
     * decide whether to recreate.
     */
    private lateinit var appliedTheme: ThemeMode
    /**
     * Key last tapped in the list, read by withSelected; it is reset to null when a new key list
     * no longer contains it.
     */
    private var selected: KeyInfo? = null
    /**
     * Source APK from the first signing picker, kept until the output document has been chosen.
     */
    private var apkUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreate the retained view model is reused; a new one is built only when nothing
        // was retained.
        vm = lastNonConfigurationInstance as? MainViewModel ?: MainViewModel(application)
        appliedTheme = vm.themeMode.value
        // setTheme has to run before setContentView, or the inflated views would not use the
        // chosen mode.
        setTheme(when (appliedTheme) {
            ThemeMode.SYSTEM -> android.R.style.Theme_DeviceDefault_DayNight
            ThemeMode.LIGHT -> android.R.style.Theme_DeviceDefault_Light
            ThemeMode.DARK -> android.R.style.Theme_DeviceDefault
        })
        setContentView(R.layout.activity_main)

        val themeIds = mapOf(ThemeMode.SYSTEM to R.id.theme_system, ThemeMode.LIGHT to R.id.theme_light, ThemeMode.DARK to R.id.theme_dark)
        requireViewById<RadioGroup>(R.id.theme).apply {
            isSaveFromParentEnabled = false // a restored choice would call setTheme with the old mode
            check(themeIds.getValue(appliedTheme))
            // Reverse lookup from the checked id to its mode; all three radio ids are in the map,
            // so first always finds a match.
            setOnCheckedChangeListener { _, id -> vm.setTheme(themeIds.entries.first { it.value == id }.key) }
        }
        val status = requireViewById<TextView>(R.id.status)
        status.setOnClickListener { vm.clearStatus() }
        val progress = requireViewById<ProgressBar>(R.id.progress)
        val keys = requireViewById<RadioGroup>(R.id.keys)

        // A new mode recreates the activity; the new instance reads that same mode in onCreate, so
        // its appliedTheme matches and it does not recreate again.
        scope.launch { vm.themeMode.collect { if (it != appliedTheme) recreate() } }
        scope.launch { vm.signingStatus.collect { status.text = it } }
        scope.launch { vm.isProcessing.collect { progress.visibility = if (it) View.VISIBLE else View.GONE } }
        scope.launch {
            vm.savedKeys.collect { list ->
                if (selected !in list) selected = null
                // The buttons are rebuilt on every emission, and selection is tracked in the
                // selected field rather than through the group's checked id.
                keys.removeAllViews()
                for (key in list) keys.addView(RadioButton(this@MainActivity).apply {
                    // For example, alias a stored at filesDir/a.jks is shown as "a (a.jks)".
                    text = "${key.alias} (${File(key.filePath).name})"
                    isChecked = key == selected
                    setOnClickListener { selected = key }
                })
            }
        }

        requireViewById<View>(R.id.create).setOnClickListener {
            // The store is named after the alias with .jks under filesDir, so an alias that
            // contains slashes names a subdirectory that may not exist.
            val file = File(filesDir, "${text(R.id.alias)}.jks")
            // The validity is 25 years when the field is empty or is not a number.
            vm.createNewKey(KeyInfo(text(R.id.alias), text(R.id.store_pass), text(R.id.key_pass),
                text(R.id.years).toIntOrNull() ?: 25, text(R.id.cn), text(R.id.org), text(R.id.ou),
                text(R.id.country), file.path))
        }
        requireViewById<View>(R.id.import_key).setOnClickListener { pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", REQUEST_IMPORT) }
        requireViewById<View>(R.id.remove).setOnClickListener { withSelected { vm.removeKey(it) } }
        requireViewById<View>(R.id.export).setOnClickListener {
            withSelected {
                // WRITE_EXTERNAL_STORAGE is checked only on API 29 and below; when it is missing,
                // this tap only requests it, and the export runs on a tap made once it is granted.
                if (Build.VERSION.SDK_INT <= 29 && checkSelfPermission(WRITE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(WRITE), 0)
                } else vm.exportKey(it)
            }
        }
        requireViewById<View>(R.id.sign).setOnClickListener { withSelected { pick(Intent.ACTION_OPEN_DOCUMENT, APK, REQUEST_APK) } }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker, or a result with no URI, ends here without any action.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            REQUEST_IMPORT -> importKey(uri)
            REQUEST_APK -> {
                apkUri = uri
                // Keeps the source and opens a save dialog, with EXTRA_TITLE suggesting the name
                // signed.apk.
                startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).setType(APK)
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "signed.apk"), REQUEST_OUTPUT)
            }
            // Uses the key selected now together with the stored APK; if apkUri is null, nothing
            // is signed.
            REQUEST_OUTPUT -> withSelected { key ->
                apkUri?.let { vm.signApk(it, uri, key, checked(R.id.v1), checked(R.id.v2), checked(R.id.v3), this) }
            }
        }
    }

    /** Copies the picked keystore into filesDir under its own name and adds it once its password opens it. */
    private fun importKey(uri: Uri) {
        // The provider's display name is used when the query returns a row; otherwise the URI's
        // last path segment is used.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment!!
        // The copy keeps the picked file's name and extension, e.g. ext.p12 is saved as
        // filesDir/ext.p12.
        val file = File(filesDir, name)
        // An imported store carries no validity or subject, so zero and empty strings fill those
        // fields.
        val info = KeyInfo(text(R.id.alias), text(R.id.store_pass), text(R.id.key_pass), 0, "", "", "", "", file.path)
        scope.launch {
            // Copying and checking run on IO; any exception, including a null input stream, gives
            // false.
            val valid = withContext(Dispatchers.IO) {
                runCatching {
                    contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    KeyStoreHelper.validateKeyStore(file.path, info.password)
                }.getOrDefault(false)
            }
            if (valid) vm.addKey(info) else toast("导入失败: 密码错误或文件无法读取")
        }
    }

    /**
     * When a key is selected, let returns action's non-null Unit, so the toast shows only when
     * nothing is selected.
     */
    private fun withSelected(action: (KeyInfo) -> Unit) = selected?.let(action) ?: toast("请先选择密钥")

    private fun pick(action: String, type: String, request: Int) =
        startActivityForResult(Intent(action).setType(type).addCategory(Intent.CATEGORY_OPENABLE), request)

    private fun text(id: Int) = requireViewById<EditText>(id).text.toString()

    private fun checked(id: Int) = requireViewById<CheckBox>(id).isChecked

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Read back in onCreate through lastNonConfigurationInstance.
     */
    override fun onRetainNonConfigurationInstance(): Any = vm

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE
        private const val APK = "application/vnd.android.package-archive"
        /**
         * Each picker step has its own request code, and onActivityResult routes on it.
         */
        private const val REQUEST_IMPORT = 1
        private const val REQUEST_APK = 2
        private const val REQUEST_OUTPUT = 3
    }
}
