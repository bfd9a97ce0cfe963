// Stand-in for the Sendbird Chat SDK's request queue (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// the poll cache only holds it; there is no chat server here.
package com.sendbird.android.internal.network

class RequestQueue
