package com.daldedex.matekey.viewmodel

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore: "theme" and "keys". */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
