// Stand-in for the Sendbird UIKit user info (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt).
package com.sendbird.uikit.interfaces

interface UserInfo {
    fun getUserId(): String
    fun getNickname(): String?
    fun getProfileUrl(): String?
}
