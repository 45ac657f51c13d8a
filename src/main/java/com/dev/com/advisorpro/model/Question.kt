/*
 * Parcelable question record pairing publication and school ids with multilingual text.
 */
package com.dev.com.advisorpro.model

import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
data class Question(
        var question_publication_id : Int = 0,
        var school_id : Int =0,
        var question : QuestionContent = QuestionContent()
)
