/*
 * Key function that maps a suite to its media type for indexing.
 */
package com.ll100.leaf.model

internal object MediaTypeSelector : (QuestionSuite) -> MediaType2 {
    override fun invoke(suite: QuestionSuite): MediaType2 {
        return suite.mediaType
    }
}
