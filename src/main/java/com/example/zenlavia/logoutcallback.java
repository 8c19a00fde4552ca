/*
 * Client-side logout reply passed through testrpc.logout, matching blogoutcallback.
 */
package com.example.zenlavia;

interface logoutcallback{
    void callback(UserBean userBean,String ss);
}
