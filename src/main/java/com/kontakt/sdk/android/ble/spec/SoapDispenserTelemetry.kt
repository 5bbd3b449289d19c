/*
 * Holds one decoded soap dispenser telemetry reading as an immutable value that Android can pass
 * between components as a Parcelable, with the parceling code generated by @Parcelize.
 */
package com.kontakt.sdk.android.ble.spec

import android.os.Parcelable
import java.util.EnumSet
import kotlinx.parcelize.Parcelize

@Parcelize
data class SoapDispenserTelemetry(
        val serialNumber: Int,
        val charge: Int,
        val activationsInThousands: Int,
        val activationsExact: Int,
        val refillsInThirties: Int,
        val status: EnumSet<DispenserStatus>,
        val config: DispenserConfiguration,
        val dispenseBreakDurationS: Int,
        val distributorCode: Int
) : Parcelable
