/*
 * Declares a class whose single test method has an empty body.
 */
package com.mivonix.android.test;

public class Test1 {

    public void test() {
    }

}
