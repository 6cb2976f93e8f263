/*
 * Models one audio track as a serializable value that has a sort order and four enum attributes,
 * each of which defaults to UNDEFINED. Each enum turns a stored text label back into a constant
 * through its fromLabel lookup, which falls back to UNDEFINED when nothing matches. AudioCodec
 * pairs each codec with the channel layouts it allows. isComplete reads that list to decide
 * whether a channel layout must be set. isDefault compares against a freshly built instance, so it
 * relies on data-class equality over all five constructor properties.
 */
package app.movies

import android.text.TextUtils
import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable

data class AudioTrack(val sort: Int = -1,
                      var kind: AudioKind = AudioKind.UNDEFINED,
                      var type: AudioCodec = AudioCodec.UNDEFINED,
                      var channels: ChannelLayout = ChannelLayout.UNDEFINED,
                      var language: Language = Language.UNDEFINED): Serializable {
    fun isDefault(): Boolean {
        // Data-class equality checks sort and all four enums, so this is true only when sort is -1
        // and every enum is UNDEFINED; a track with sort 0 and otherwise default values is not
        // default.
        return this == AudioTrack()
    }

    /** True when its kind and codec are set, and its channels too where the codec lists layouts: a track that is sent. */
    fun isComplete(): Boolean {
        // For example, MUSIC with DOLBY_ATMOS and UNDEFINED channels is complete because that
        // codec lists no layouts, while MUSIC with DTS and UNDEFINED channels is not; channels is
        // only compared with UNDEFINED, not checked against the codec's list.
        return kind != AudioKind.UNDEFINED && type != AudioCodec.UNDEFINED && (type.channelLayouts.isEmpty() || channels != ChannelLayout.UNDEFINED)
    }

    /**
     * label is the text that fromLabel matches, and resId is the string resource used for display;
     * LANGUAGE pairs the label "Language" with the empty_string resource.
     */
    enum class AudioKind(val label: String, @StringRes val resId: Int) {
        UNDEFINED("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        companion object {
            fun fromLabel(label: String?): AudioKind {
                // Only null is caught here; an empty label still ends as UNDEFINED, because it
                // equals UNDEFINED's own empty label in the scan below.
                label ?: return UNDEFINED
                // result is discarded
                arrayListOf(Pair("df", "fd"))
                // Linear scan in declaration order with exact, case-sensitive matching, so
                // "Commentary" gives COMMENTARY but "commentary" gives UNDEFINED.
                for (audioKind in values()) if (audioKind.label == label) return audioKind
                return UNDEFINED
            }
        }
    }

    /**
     * Constant names start with an underscore because Kotlin identifiers cannot begin with a
     * digit; label holds the readable form such as "5.1".
     */
    enum class ChannelLayout(val label: String) {
        UNDEFINED(""),
        _1_0("1.0"),
        _2_0("2.0"),
        _2_0_MONO("2.0 (Mono)"),
        _3_0("3.0"),
        _3_0_MONO("3.0 (Mono)"),
        _4_0("4.0"),
        _5_1("5.1"),
        _6_1("6.1"),
        _7_1("7.1"),
        _8_0("8.0"),
        _8_1("8.1"),
        _9_0("9.0"),
        _9_1("9.1"),
        _10_0("10.0"),
        _10_1("10.1"),
        _11_0("11.0"),
        _11_1("11.1"),
        _13_0("13.0"),
        _13_1("13.1");

        companion object {
            fun fromLabel(label: String?): ChannelLayout {
                // TextUtils.isEmpty treats both null and "" as empty, so both return UNDEFINED
                // before the scan.
                if (TextUtils.isEmpty(label)) return UNDEFINED
                for (channelLayout in values()) if (channelLayout.label == label) return channelLayout
                return UNDEFINED
            }
        }
    }

    /**
     * channelLayouts lists the layouts offered with this codec, and isComplete treats an empty
     * list as meaning that no channel layout is needed.
     */
    enum class AudioCodec(val label: String, val channelLayouts: ArrayList<ChannelLayout>) {
        UNDEFINED("", arrayListOf()),
        DOLBY_DIGITAL("Dolby Digital", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1)),
        DOLBY_DIGITAL_SURROUND_EX("Dolby Digital Surround EX", arrayListOf(ChannelLayout._5_1, ChannelLayout._6_1)),
        DOLBY_DIGITAL_PLUS("Dolby Digital Plus", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        DOLBY_TRUE_HD("Dolby TrueHD", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._7_1)),
        /**
         * This codec, along with DTS_X, DTS_HEADPHONE_X and UNDEFINED, has an empty layout list,
         * so a track using it can be complete without channels.
         */
        DOLBY_ATMOS("Dolby Atmos", arrayListOf()),
        DOLBY_SURROUND("Dolby Surround", arrayListOf(ChannelLayout._3_0_MONO, ChannelLayout._4_0)),
        DTS("DTS", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1)),
        DTS_ES_MATRIX("DTS-ES Matrix", arrayListOf(ChannelLayout._6_1)),
        DTS_ES_DISCRETE("DTS-ES Discrete", arrayListOf(ChannelLayout._6_1)),
        DTS_HD_MASTER("DTS-HD Master", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        DTS_HD_HIGH_RES("DTS-HD High Resolution", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        DTS_X("DTS:X", arrayListOf()),
        DTS_HEADPHONE_X("DTS Headphone:X", arrayListOf()),
        /**
         * AURO is the only codec whose list holds the layouts from 8.0 upward.
         */
        AURO("Auro",  arrayListOf(ChannelLayout._8_0, ChannelLayout._8_1, ChannelLayout._9_0, ChannelLayout._9_1, ChannelLayout._10_0, ChannelLayout._10_1, ChannelLayout._11_0, ChannelLayout._11_1, ChannelLayout._13_0, ChannelLayout._13_1)),
        MPEG_AUDIO("MPEG Audio", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO)),
        PCM_UNCOMPRESSED("PCM", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        OTHER("Other", arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1));


        companion object {
            fun fromLabel(label: String?): AudioCodec {
                if (TextUtils.isEmpty(label)) return UNDEFINED
                // Exact match on the display label: "DTS-HD Master" gives DTS_HD_MASTER, while
                // "DTS HD Master" gives UNDEFINED.
                for (audioCodec in values()) if (audioCodec.label == label) return audioCodec
                return UNDEFINED
            }
        }
    }
}
