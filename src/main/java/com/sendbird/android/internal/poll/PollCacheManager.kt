/*
 * Builds the poll cache by wrapping a PollDataSource and forwarding every PollDataSource call to
 * it through Kotlin interface delegation. Outside code can only get an instance from the companion
 * create, which always uses the default PollDataSourceImpl built from the same context and
 * database.
 */
package com.sendbird.android.internal.poll

import com.sendbird.android.internal.caching.DB
import com.sendbird.android.internal.caching.PollDataSource
import com.sendbird.android.internal.caching.PollDataSourceImpl
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.RequestQueue
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent

internal class PollCacheManager private constructor(
    private val context: SendbirdContext,
    private val requestQueue: RequestQueue,
    private val database: DB,
    internal val pollDataSource: PollDataSource = PollDataSourceImpl(context, database)
) : PollDataSource by pollDataSource {

    companion object {
        fun create(
            context: SendbirdContext,
            requestQueue: RequestQueue,
            db: DB
        ): PollCacheManager {
            return PollCacheManager(context, requestQueue, db)
        }
    }
}
