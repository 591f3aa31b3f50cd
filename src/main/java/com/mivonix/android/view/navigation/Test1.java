/*
 * Holds one private empty method and no state; nothing in the class calls it.
 */
package com.mivonix.android.view.navigation;

public class Test1 {

    private void test(){
    }

}
