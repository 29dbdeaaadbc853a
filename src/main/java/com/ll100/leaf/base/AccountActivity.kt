/*
 * Gives signed-in screens guarded access to the stored account: requireAccount reads the account
 * store, and the two role checks build on it, so every failure comes out as the one
 * AccountInvalidException type. showMessage offers a short toast for simple notices.
 */
package com.ll100.leaf.base

import android.widget.Toast
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.User

/**
 * A screen of a signed-in account. The require functions give the stored account and throw
 * AccountInvalidException when there is none or its role does not match; AppActivity then shows
 * the error and logs out.
 */
open class AccountActivity : AppActivity() {

    @Throws(AccountInvalidException::class)
    fun requireAccount(): User {
        return userSession.accountStore.get() ?: throw AccountInvalidException("账号信息失效, 请重新登录")
    }

    @Throws(AccountInvalidException::class)
    fun requireStudent(): User {
        val account = requireAccount()
        // The role is checked only after presence, so a missing account reports the
        // invalid-account message rather than the role one; requireTeacher below follows the same
        // order.
        if (!account.isStudent) throw AccountInvalidException("当前账号不是学生账号, 请重新登录")
        return account
    }

    @Throws(AccountInvalidException::class)
    fun requireTeacher(): User {
        val account = requireAccount()
        if (!account.isTeacher) throw AccountInvalidException("当前账号不是老师账号, 请重新登录")
        return account
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
