/*
 * Client-side user bean: a name with a getter and setter, used by testrpc.
 */
package com.example.zenlavia;

interface UserBean{
    String getUserName();
    void setUserName(String ss);
}
