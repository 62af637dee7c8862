/*
 * Host stand-in: the application Robolectric starts for the tests and the start. It does what
 * Android does at process start that the app relies on: androidx.startup's WorkManager
 * initialization (Robolectric creates no manifest content providers) and the device's sensors,
 * providers and services (AndroidHost), the MediaStore provider and the external-storage
 * documents provider.
 */
package com.sydetro.host

import android.Manifest
import android.app.Application
import android.content.pm.ProviderInfo
import android.provider.MediaStore
import org.robolectric.Robolectric
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A new process each time: the WorkManager of an earlier run in this JVM is dropped.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(this, Configuration.Builder().build())
        AndroidHost.setUpDevice(this)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.buildContentProvider(ExternalStorageDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = ExternalStorageDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
    }
}
