/*
 * The constant names are lowercase so that they match the server's strings one for one.
 */
package com.ll100.leaf.model2

/**
 * Question kinds as the server names them; GsonHelper also reads "text" as textarea.
 */
enum class QuestionType {
    input,
    select,
    boolean,
    char,
    textarea,
    dialog,
    speech,
    repeat
}
