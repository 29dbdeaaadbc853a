package com.ll100.leaf.model

internal object MediaTypeSelector : (QuestionSuite) -> MediaType2 {
    override fun invoke(p1: QuestionSuite): MediaType2 {
        return p1.mediaType
    }
}
