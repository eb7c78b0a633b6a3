/*
 * Persists session data in the private TelrinexLocalSession preferences file. It stores a
 * Gson-serialized list of auth entries with the selected index, the last login, and a provisioning
 * secret per phone with its issue time. Every write uses commit, so it is written synchronously
 * before the method returns.
 */
package com.telrinex.internal

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.telrinex.sdk.internal.models.data.AuthInfoInt
import org.koin.core.annotation.Single

@Single
class LocalSessionStore(private val context: Context) {
    private val PROVISIONING_KEY_PREFIX = "ProvisioningKey"
    private val PROVISIONING_ISSUED_AT_PREFIX = "ProvisioningIssuedAt"

    private fun getPrefs(): SharedPreferences =
        context.getSharedPreferences("TelrinexLocalSession", Context.MODE_PRIVATE)

    fun saveAuthInfo(
        authInfoInt: List<AuthInfoInt>,
        selectedIndex: Int
    ) {
        val prefs = getPrefs()
        val editor = prefs.edit()
        editor.putString("LocalSessionStateMultiAuth", Gson().toJson(authInfoInt.toTypedArray()))
        // An index of -1 is stored as 0, so saving -1 with two entries makes getSelectedIndex
        // report the first entry.
        val indexToStore = if (selectedIndex == -1) 0 else selectedIndex
        editor.putInt("LocalSessionSelectedIndexKey", indexToStore)
        editor.commit()
    }

    /**
     * Only the auth list is removed. The selected index stays, and loadAuthInfo then yields an
     * empty list.
     */
    fun clearAuthInfo() {
        val prefs = getPrefs()
        val editor = prefs.edit()
        editor.remove("LocalSessionStateMultiAuth")
        editor.commit()
    }

    fun loadAuthInfo(): List<AuthInfoInt> {
        val prefs = getPrefs()
        val json = prefs.getString("LocalSessionStateMultiAuth", "")
        val gson = Gson()
        // When nothing is stored, Gson returns null and the fallback gives an empty list.
        val list: Array<AuthInfoInt> = gson.fromJson(json, Array<AuthInfoInt>::class.java) ?: arrayOf()
        return list.toList()
    }

    fun getSelectedIndex(): Int {
        return getPrefs().getInt("LocalSessionSelectedIndexKey", 0)
    }

    fun saveLastLogin(login: String) {
        val prefs = getPrefs()
        val editor = prefs.edit()
        editor.putString("LocalSessionLastLogin", login)
        editor.commit()
    }

    fun saveProvisioningKey(phone: String, secret: String, issuedAt: Long) {
        val prefs = getPrefs()
        // Keys are the prefix plus the phone, so each phone has its own pair. An older issuedAt is
        // ignored and an equal one overwrites: with 200 stored, 150 is skipped and 200 is
        // rewritten.
        val existingIssuedAt = prefs.getLong(PROVISIONING_ISSUED_AT_PREFIX + phone, 0)
        if (existingIssuedAt > issuedAt) {
            return
        }
        val editor = prefs.edit()
        editor.putString(PROVISIONING_KEY_PREFIX + phone, secret)
        editor.putLong(PROVISIONING_ISSUED_AT_PREFIX + phone, issuedAt)
        editor.commit()
    }

    fun getProvisioningKey(phone: String): String? {
        return getPrefs().getString(PROVISIONING_KEY_PREFIX + phone, null)
    }

    fun getLastLogin(): String {
        // The empty default keeps the non-null assertion from failing when no login was saved.
        return getPrefs().getString("LocalSessionLastLogin", "")!!
    }
}
