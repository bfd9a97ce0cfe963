// Stand-in for the Sendbird Chat SDK's runtime context (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// only whether the local cache is used.
package com.sendbird.android.internal.main

class SendbirdContext(val useLocalCaching: Boolean = true)
