package com.huawei.agconnect.core.c;

import android.content.Context;

/**
 * Component whose construction builds b_2 from the context and hands b() to c_2.
 */
public class a_2 extends common.component.base.BaseComponent {

    public a_2(Context context) {
        super();

        // Must exist before c_2, which consumes its b() result.
        b_2 configSource = new b_2(context);
        // created only for the work its constructor does
        new c_2(configSource.b());
    }
}
