/*
 * Wraps the app's default SharedPreferences with typed getters and setters; each getter returns
 * the given default when its key is absent. One Editor, made in the constructor, is reused by
 * every setter, and each put calls apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.eltevel.gameboosterpro.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public boolean getBoolean(String key,boolean defValue){
        return prefs.getBoolean(key,defValue);
    }

    public int getInt(String key,int defValue){
        return prefs.getInt(key,defValue);
    }

    public String getString(String key,String defValue){
        return prefs.getString(key,defValue);
    }

    public void putBoolean(String key,boolean value){
        editor.putBoolean(key,value);
        editor.apply();
    }

    public void putInt(String key,int value){
        editor.putInt(key,value);
        editor.apply();
    }

    public void putFloat(String key,float value){
        editor.putFloat(key,value);
        editor.apply();
    }

    public void putString(String key,String value){
        editor.putString(key,value);
        editor.apply();
    }

}
