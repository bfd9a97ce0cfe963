/*
 * Replaces the chat UI kit's channel list screen with one built on a custom module and wires that
 * module's floating action button to a channel-type choice. Once onBeforeReady runs, the button
 * opens a dialog of creatable group types. If neither super nor broadcast channels are available,
 * it picks a normal channel directly. The chosen type reaches onSelectedChannelType only while the
 * fragment is still alive.
 */
package ch.garrenia.zeiterfassung.activities.main.chat.channelList

import android.os.Bundle
import ch.garrenia.zeiterfassung.R
import com.sendbird.uikit.consts.CreatableChannelType
import com.sendbird.uikit.fragments.ChannelListFragment
import com.sendbird.uikit.log.Logger
import com.sendbird.uikit.model.ReadyStatus
import com.sendbird.uikit.modules.ChannelListModule
import com.sendbird.uikit.utils.Available
import com.sendbird.uikit.utils.ContextUtils
import com.sendbird.uikit.utils.DialogUtils
import com.sendbird.uikit.vm.ChannelListViewModel
import com.sendbird.uikit.widgets.SelectChannelTypeView

class CustomChannelListFragment : ChannelListFragment() {
    override fun onCreateModule(args: Bundle): ChannelListModule {
        return CustomChannelListModule(requireContext())
    }

    override fun onBeforeReady(
        status: ReadyStatus,
        module: ChannelListModule,
        viewModel: ChannelListViewModel
    ) {
        super.onBeforeReady(status, module, viewModel)
        (module as? CustomChannelListModule)?.let {
            it.fab?.setOnClickListener {
                showChannelTypeSelectDialog()
            }
        }
    }

    private fun showChannelTypeSelectDialog() {
        // Returns early when detached, because the requireContext() calls below would throw.
        if (context == null) return
        if (!Available.isSupportSuper() && !Available.isSupportBroadcast()) {
            if (isFragmentAlive) {
                onSelectedChannelType(CreatableChannelType.Normal)
            }
        } else {
            // Themes the dialog body like the module header.
            val moduleContext = ContextUtils.extractModuleThemeContext(
                requireContext(),
                module.params.theme,
                R.attr.sb_component_header
            )
            val body = SelectChannelTypeView(moduleContext)
            body.canCreateSuperGroupChannel(Available.isSupportSuper())
            body.canCreateBroadcastGroupChannel(Available.isSupportBroadcast())
            val dialog = DialogUtils.showContentTopDialog(requireContext(), body)
            body.setOnItemClickListener { _, _, channelType ->
                dialog.dismiss()
                Logger.dev("++ channelType : $channelType")
                if (isFragmentAlive) {
                    onSelectedChannelType(channelType)
                }
            }
        }
    }

    override fun onSelectedChannelType(channelType: CreatableChannelType) {
        super.onSelectedChannelType(channelType)
    }
}
