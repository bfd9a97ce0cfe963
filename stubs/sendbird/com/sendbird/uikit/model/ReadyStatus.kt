// Stand-in for the Sendbird UIKit ready status (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// whether a screen found the chat connected when it got ready.
package com.sendbird.uikit.model

enum class ReadyStatus { READY, ERROR }
