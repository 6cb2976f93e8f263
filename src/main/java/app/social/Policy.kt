package app.social

import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

/** When the app offers to post an added or watched title on social networks. */
enum class Policy(@StringRes val summaryRes: Int) {
    ASK(R.string.social_policy_ask),
    NEVER(R.string.social_policy_never),
}
