package com.ll100.leaf.model

internal object SuiteIdSelector : (QuestionSuite) -> Long {
    override fun invoke(p1: QuestionSuite): Long {
        return p1.id
    }
}
