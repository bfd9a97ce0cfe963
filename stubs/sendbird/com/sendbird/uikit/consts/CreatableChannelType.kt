// Stand-in for the Sendbird UIKit channel types a user can create (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt).
package com.sendbird.uikit.consts

enum class CreatableChannelType { Normal, Super, Broadcast }
