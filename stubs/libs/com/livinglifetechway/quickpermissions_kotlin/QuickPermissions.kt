// Stand-in for QuickPermissions' runWithPermissions, which no registry here serves: runs the
// callback at once when every permission is granted, else asks for the missing ones through a
// headless fragment and runs it when all of them are granted.
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** Returns what the callback returns when it ran at once, else null. */
fun AppCompatActivity.runWithPermissions(vararg permissions: String, callback: () -> Unit): Any? {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) return callback()
    val fragment = PermissionsFragment()
    fragment.permissions = missing.toTypedArray()
    fragment.callback = callback
    supportFragmentManager.beginTransaction().add(fragment, PermissionsFragment.TAG).commitNow()
    return null
}

class PermissionsFragment : Fragment() {

    var permissions: Array<String> = emptyArray()
    var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained, so a rotation during the system dialog keeps the callback.
        @Suppress("DEPRECATION")
        retainInstance = true
        if (permissions.isNotEmpty()) {
            @Suppress("DEPRECATION")
            requestPermissions(permissions, REQUEST_CODE)
        } else {
            done()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode != REQUEST_CODE) return
        val granted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val callback = callback
        done()
        if (granted) callback?.invoke()
    }

    private fun done() {
        callback = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "QuickPermissionsFragment"
        private const val REQUEST_CODE = 1733
    }
}
