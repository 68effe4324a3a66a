package vip.dnamedia.tv.ext

/** Version of this build of the extension. */
object AppInfo {
    /**
     * Const values are inlined wherever they are read at compile time.
     */
    const val VERSION_NAME = "1.0.11"
    const val VERSION_CODE = 12
}
