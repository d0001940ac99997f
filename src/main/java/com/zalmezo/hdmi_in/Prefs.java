/*
 * Gives the whole process one shared wrapper around the app's default SharedPreferences, built
 * lazily from MyApplication.getInstance() on the first getInstance call. Each commit method opens
 * an editor, puts or removes one key and calls apply. Getters see the new value at once, while the
 * disk write finishes in the background. Each getter returns the caller's default when the key is
 * absent.
 */
package com.zalmezo.hdmi_in;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences Wrapper
 *
 */
public class Prefs {
    private SharedPreferences mSharedPreferences = null;
    /**
     * Shared by every caller and created at most once under the class lock.
     */
    private static volatile Prefs mInstance = null;

    /**
     * MyApplication.getInstance() must already return a usable context when the first getInstance
     * call happens.
     */
    private Prefs() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both constructing it.
     */
    public static Prefs getInstance() {
        if (mInstance == null) {
            synchronized (Prefs.class) {
                if (mInstance == null) {
                    mInstance = new Prefs();
                }
            }
        }

        return mInstance;
    }

    public void removeKey(String key) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Despite the commit prefix, this uses apply, so it returns before the value reaches disk.
     */
    public void commitStr(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Reading a key that was stored under a different type makes SharedPreferences throw
     * ClassCastException instead of returning the default.
     */
    public String getStr(String key, String def_value) {
        return mSharedPreferences.getString(key, def_value);
    }

    public void commitInt(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int def_value) {
        return mSharedPreferences.getInt(key, def_value);
    }

    public void commitFloat(String key, float value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public float getFloat(String key, float def_value) {
        return mSharedPreferences.getFloat(key, def_value);
    }

    public void commitLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key, long def_value) {
        return mSharedPreferences.getLong(key, def_value);
    }

    public void commitBool(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The primitive result is boxed, so the returned Boolean is never null.
     */
    public Boolean getBool(String key, boolean def_value) {
        return mSharedPreferences.getBoolean(key, def_value);
    }

    /**
     * True when the key holds a value of any type.
     */
    public Boolean getContains(String key) {
        return mSharedPreferences.contains(key);
    }
}
