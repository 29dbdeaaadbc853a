package com.ll100.leaf.ui.teacher_me

import com.ll100.leaf.model.User
import com.ll100.leaf.model2.Clazz
import io.reactivex.functions.BiFunction

/**
 * This behaves the same as ClazzAccountZipper: it returns the user first and the classes second.
 */
internal object AccountClazzZipper : BiFunction<List<Clazz>, User, Pair<User, List<Clazz>>> {
    override fun apply(clazzes: List<Clazz>, user: User): Pair<User, List<Clazz>> {
        return Pair<User, List<Clazz>>(user, clazzes)
    }
}
