/*
 * Extension functions that check and request one storage-related permission for an activity or a
 * fragment. The fragment versions delegate to their host activity when it is an AppCompatActivity.
 */
package com.lanvobex.milk_debug

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

internal const val STORAGE_CODE = 1

/**
 * Chosen once, at class load: on API 29 and above a custom app-defined permission replaces
 * WRITE_EXTERNAL_STORAGE.
 */
private val storagePermission =
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "com.lanvobex.audioplayer.permission.ACCESS_MILK_PRESETS"
	else Manifest.permission.WRITE_EXTERNAL_STORAGE

fun AppCompatActivity.hasStoragePermission(): Boolean = PackageManager.PERMISSION_GRANTED ==
	ActivityCompat.checkSelfPermission(this, storagePermission)

/**
 * The result comes back through onRequestPermissionsResult with request code STORAGE_CODE, 1.
 */
fun AppCompatActivity.requestStoragePermission() = ActivityCompat.requestPermissions(this, arrayOf(storagePermission), STORAGE_CODE)

/**
 * A detached fragment, or one hosted by another activity type, reports false and requests nothing.
 */
fun Fragment.hasStoragePermission(): Boolean = (activity as? AppCompatActivity)?.hasStoragePermission() == true

fun Fragment.requestStoragePermission() {
	(activity as? AppCompatActivity)?.requestStoragePermission()
}
