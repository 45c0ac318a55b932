/*
 * Holds the screen's state as StateFlows: theme, saved key list, a status message and a busy flag.
 * Theme and key list are mirrored in the application's dataStore under the "theme" and "keys"
 * preference keys, with the keys stored as Gson JSON. The init block starts collectors that keep
 * pushing stored values into state. Writes set state at once and then persist in the background.
 * Key creation, export and APK signing run on the IO dispatcher and report back through
 * signingStatus and isProcessing.
 */
package com.daldedex.matekey.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daldedex.matekey.ui.theme.ThemeMode
import com.daldedex.matekey.utils.KeyInfo
import com.daldedex.matekey.utils.KeyStoreHelper
import com.daldedex.matekey.utils.SigningEngine
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val gson = Gson()
    
    /**
     * Starts as SYSTEM and stays so until loadSettings reads the stored preference.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _savedKeys = MutableStateFlow<List<KeyInfo>>(emptyList())
    val savedKeys: StateFlow<List<KeyInfo>> = _savedKeys.asStateFlow()

    /**
     * Null means there is no message to show; clearStatus puts it back to null.
     */
    private val _signingStatus = MutableStateFlow<String?>(null)
    val signingStatus: StateFlow<String?> = _signingStatus.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * Both loaders launch collectors on viewModelScope that run until the view model is cleared,
     * so later dataStore edits flow back into state too.
     */
    init {
        loadSettings()
        loadKeys()
    }

    private fun loadSettings() {
        viewModelScope.launch {
            getApplication<Application>().dataStore.data
                .map { preferences ->
                    preferences[stringPreferencesKey("theme")] ?: ThemeMode.SYSTEM.name
                }
                .collect {
                    // A missing preference falls back to the SYSTEM name, and valueOf turns the
                    // stored name back into the enum.
                    _themeMode.value = ThemeMode.valueOf(it)
                }
        }
    }

    fun setTheme(mode: ThemeMode) {
        // The value is set in memory first so the UI reacts before the disk write; the
        // loadSettings collector then re-emits the same value.
        _themeMode.value = mode
        viewModelScope.launch {
            getApplication<Application>().dataStore.edit { preferences ->
                preferences[stringPreferencesKey("theme")] = mode.name
            }
        }
    }

    private fun loadKeys() {
        viewModelScope.launch {
            getApplication<Application>().dataStore.data
                .map { preferences ->
                    preferences[stringPreferencesKey("keys")] ?: "[]"
                }
                .collect { json ->
                    val type = object : TypeToken<List<KeyInfo>>() {}.type
                    // A missing preference gives "[]", which parses to an empty list. Each
                    // dataStore change, including saveKeysList's own writes, replaces the whole
                    // list.
                    _savedKeys.value = gson.fromJson(json, type)
                }
        }
    }

    fun addKey(keyInfo: KeyInfo) {
        // Works on a copy so the list already published in the StateFlow is never mutated in
        // place.
        val newList = _savedKeys.value.toMutableList()
        newList.add(keyInfo)
        saveKeysList(newList)
    }

    fun removeKey(keyInfo: KeyInfo) {
        val newList = _savedKeys.value.toMutableList()
        // Removes only the first element equal to keyInfo. If none matches, the unchanged list is
        // still saved.
        newList.remove(keyInfo)
        saveKeysList(newList)
    }

    private fun saveKeysList(list: List<KeyInfo>) {
        // Memory is updated synchronously. The full list is then rewritten as one JSON string, so
        // concurrent saves end with whichever edit runs last.
        _savedKeys.value = list
        viewModelScope.launch {
            getApplication<Application>().dataStore.edit { preferences ->
                preferences[stringPreferencesKey("keys")] = gson.toJson(list)
            }
        }
    }

    fun createNewKey(
        info: KeyInfo,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            _isProcessing.value = true
            try {
                val file = File(info.filePath)
                KeyStoreHelper.createKey(file, info)
                // addKey and the callbacks run on Main, and only after createKey returns without
                // throwing, so a key that failed to be created is never listed.
                launch(Dispatchers.Main) {
                    addKey(info)
                    _isProcessing.value = false
                    _signingStatus.value = "密钥创建成功: ${file.name}"
                    onSuccess?.invoke()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Falls back to a fixed text when the exception carries no message, so onError
                // always gets a non-null string.
                val msg = e.message ?: "未知错误"
                launch(Dispatchers.Main) {
                    _isProcessing.value = false
                    _signingStatus.value = "创建失败: $msg"
                    onError?.invoke(msg)
                }
            }
        }
    }

    fun exportKey(keyInfo: KeyInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sourceFile = File(keyInfo.filePath)
                if (!sourceFile.exists()) {
                    // Export does not touch isProcessing; it reports only through signingStatus.
                    _signingStatus.value = "源文件不存在"
                    return@launch
                }
                val downloadDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                val targetDir = File(downloadDir, "MateKey/key")
                
                if (!targetDir.exists()) {
                    val created = targetDir.mkdirs()
                    // mkdirs can return false when the directory appeared meanwhile, so existence
                    // is checked again before giving up.
                    if (!created && !targetDir.exists()) {
                         _signingStatus.value = "无法创建导出目录"
                         return@launch
                    }
                }
                
                val targetFile = File(targetDir, sourceFile.name)
                // Overwriting replaces an earlier export with the same file name instead of
                // failing.
                sourceFile.copyTo(targetFile, overwrite = true)
                
                _signingStatus.value = "已导出至: Download/MateKey/key/${sourceFile.name}"
            } catch (e: Exception) {
                e.printStackTrace()
                _signingStatus.value = "导出失败: ${e.message}"
            }
        }
    }

    fun signApk(
        inputUri: Uri,
        outputUri: Uri,
        keyInfo: KeyInfo,
        v1: Boolean,
        v2: Boolean,
        v3: Boolean,
        context: Context
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            var inputFile: File? = null
            var outputFile: File? = null
            try {
                _isProcessing.value = true
                _signingStatus.value = "正在签名..."
                
                val contentResolver = context.contentResolver
                // Content URIs are not plain files, so the input is copied into a cache temp file
                // that SigningEngine can read.
                inputFile = File.createTempFile("input", ".apk", context.cacheDir)
                
                // The ?.use skips the copy when openInputStream returns null.
                contentResolver.openInputStream(inputUri)?.use { input ->
                    FileOutputStream(inputFile).use { output ->
                        input.copyTo(output)
                    }
                }

                outputFile = File.createTempFile("signed", ".apk", context.cacheDir)

                val keyFile = File(keyInfo.filePath)
                 // This check comes after the temp files are created, so throwing here still lets
                 // finally delete them.
                 if (!keyFile.exists()) {
                     throw Exception("密钥文件不存在")
                 }

                val config = SigningEngine.SignConfig(
                    inputApk = inputFile,
                    outputApk = outputFile,
                    keyStoreFile = keyFile,
                    keyInfo = keyInfo,
                    v1Enabled = v1,
                    v2Enabled = v2,
                    v3Enabled = v3
                )

                // Signs inputFile into outputFile using the chosen v1, v2 and v3 schemes. Any
                // exception jumps to the catch and skips the copy-back.
                SigningEngine.signApk(config)

                // The caller's output URI is written only after signing has returned.
                contentResolver.openOutputStream(outputUri)?.use { output ->
                    FileInputStream(outputFile).use { input ->
                        input.copyTo(output)
                    }
                }

                _signingStatus.value = "签名成功！"
            } catch (e: Exception) {
                e.printStackTrace()
                _signingStatus.value = "签名失败: ${e.message}"
            } finally {
                // This runs on both success and failure, so the temp files are deleted and the
                // busy flag is cleared whenever signing ends.
                inputFile?.delete()
                outputFile?.delete()
                _isProcessing.value = false
            }
        }
    }
    
    fun clearStatus() {
        _signingStatus.value = null
    }
}
