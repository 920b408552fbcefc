// Part of the native LPR engine stand-in (see ShadowLPR): turns a PlateRule reading into the
// engine's LicensePlate, in Kotlin for LicensePlate's named defaults.
package stubs

import at.dortavik.sdk.lpr.LicensePlate
import at.dortavik.sdk.lpr.Rect

fun plateOf(rule: PlateRule) = LicensePlate(
    value = rule.value(),
    valueWithSpaces = rule.valueWithSpaces(),
    confidence = rule.confidence,
    stateAlpha2 = rule.stateAlpha2,
    stateAlpha3 = rule.stateAlpha3,
    regionAbbreviation = rule.region,
    position = Rect(0, 0, rule.length, 1),
)
