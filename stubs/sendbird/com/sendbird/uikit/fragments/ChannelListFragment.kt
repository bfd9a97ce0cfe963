// Stand-in for the Sendbird UIKit channel list screen (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// builds its module (onCreateModule) and view model, hands both to onBeforeReady, and opens the
// create-channel screen for the channel type chosen with the header's button.
package com.sendbird.uikit.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.sendbird.android.SendbirdChat
import com.sendbird.uikit.activities.CreateChannelActivity
import com.sendbird.uikit.consts.CreatableChannelType
import com.sendbird.uikit.model.ReadyStatus
import com.sendbird.uikit.modules.ChannelListModule
import com.sendbird.uikit.vm.ChannelListViewModel

open class ChannelListFragment : Fragment() {
    lateinit var module: ChannelListModule
        private set

    /** Added, not being removed, and its activity not finishing. */
    protected val isFragmentAlive: Boolean
        get() = isAdded && !isRemoving && activity?.isFinishing == false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        module = onCreateModule(arguments ?: Bundle())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        module.onCreateView(requireContext(), inflater, arguments)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this)[ChannelListViewModel::class.java]
        // Read once, synchronously; the real fragment gets the status from authenticating the
        // user, so it can arrive later.
        val status = if (SendbirdChat.getCurrentUser() != null) ReadyStatus.READY else ReadyStatus.ERROR
        onBeforeReady(status, module, viewModel)
    }

    protected open fun onCreateModule(args: Bundle): ChannelListModule = ChannelListModule(requireContext())

    protected open fun onBeforeReady(status: ReadyStatus, module: ChannelListModule, viewModel: ChannelListViewModel) {
        // Always Normal here; the real fragment may first offer a type picker.
        module.headerComponent.setOnRightButtonClickListener { onSelectedChannelType(CreatableChannelType.Normal) }
    }

    protected open fun onSelectedChannelType(channelType: CreatableChannelType) {
        startActivity(CreateChannelActivity.newIntent(requireContext(), channelType))
    }
}
