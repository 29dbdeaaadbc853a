/*
 * Key function that maps a suite to its id, used by the id index.
 */
package com.ll100.leaf.model

internal object SuiteIdSelector : (QuestionSuite) -> Long {
    override fun invoke(suite: QuestionSuite): Long {
        return suite.id
    }
}
