// Stand-in for the Sendbird UIKit channel list view model (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// the app only hands it on, so it holds nothing.
package com.sendbird.uikit.vm

import androidx.lifecycle.ViewModel

class ChannelListViewModel : ViewModel()
