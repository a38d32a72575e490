// Stand-in for the R class an Android build generates from Glide's aar (its R.txt): the one id Glide reads.
package com.bumptech.glide

object R {
    object id {
        const val glide_custom_view_target_tag = 0x7f0b000c
    }
}
