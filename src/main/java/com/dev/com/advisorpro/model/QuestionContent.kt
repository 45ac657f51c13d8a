/*
 * Holds one question's text per language code, each defaulting to empty. Default values on every
 * field give Parceler's bean mode the no-argument constructor and setters it relies on.
 */
package com.dev.com.advisorpro.model

import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
data class QuestionContent (
        var fr : String = "",
        var en : String = "",
        var es : String = "",
        var de : String = "",
        var ptbr : String = "",
        var it : String = "",
        var nl : String = "",
        var pt : String = "",
        var ar : String = "",
        var zh : String = ""
)
