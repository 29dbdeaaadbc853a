/*
 * Models a semester; the companion builds a fixed two-entry list once, and getList returns that
 * same mutable list.
 */
package com.ll100.leaf.model2

class Semester(var name: String, var code: String) : BaseModel() {
    companion object {
        private var list: ArrayList<Semester> = arrayListOf()
        init {
            list.add(Semester("上学期", "first"))
            list.add(Semester("下学期", "second"))
        }

        fun getList(): ArrayList<Semester> {
            return list
        }
    }
}
