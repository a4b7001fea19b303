package app.cyrotix.capture.local_training

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs

data class LocalReadiness(val abi: String, val vulkanReported: Boolean, val availableMemory: Long, val availableStorage: Long, val battery: Int?, val thermal: Int?)

/**
 * abi is the primary ABI (Brush needs arm64-v8a), empty when the device lists none. Storage is
 * measured on the volume holding filesDir, where runs are kept, and battery becomes null for any
 * reading outside 0..100.
 */
fun inspectDevice(context: Context) = LocalReadiness(
    Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL),
    ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }.availMem,
    StatFs(context.filesDir.path).availableBytes,
    context.getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 },
    context.getSystemService(PowerManager::class.java).currentThermalStatus,
)
