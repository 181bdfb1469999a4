/*
 * Collects the device name, kernel version and root and Shizuku availability into one
 * SystemOverview, off the main thread.
 */
package com.lorrorio.mkm.data.provider

import android.os.Build
import com.lorrorio.mkm.data.model.SystemOverview
import com.lorrorio.mkm.shell.ShellManager
import com.lorrorio.mkm.shell.SystemScripts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

class SystemOverviewProvider {

    suspend fun getSystemOverview(): SystemOverview = withContext(Dispatchers.IO) {
        // The kernel version is the third space-separated word of the script's output, as in
        // "Linux version 5.10.0 ..."; it is empty if there are fewer words.
        SystemOverview(
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
            kernelVersion = ShellManager.exec(SystemScripts.getKernelVersion()).stdout.split(' ').getOrElse(2) { "" },
            // Without a Shizuku app on the device no binder arrives, so this is false.
            isShizukuActive = Shizuku.pingBinder(),
            isRootActive = ShellManager.isRootAvailable
        )
    }
}
