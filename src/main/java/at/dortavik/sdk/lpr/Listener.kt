/*
 * Declares one callback, onResultReady, which receives each Result.
 */
package at.dortavik.sdk.lpr

interface Listener {
    fun onResultReady(result: Result)
}
